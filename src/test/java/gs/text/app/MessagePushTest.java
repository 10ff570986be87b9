package gs.text.app;

import static gs.text.app.Jobs.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.ShortcutManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessagePushTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        Jobs.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void annSignedIn() {
        Jobs.signOut(app);
        Jobs.bind(app, "ann-session");
    }

    /** A push for Ann (7) of Ben's message 41 in chat 5, as the push service delivers it. */
    static int deliver(long chatId, long recipientId, long messageId) throws Exception {
        return OneSignal.deliver("Push title", "Push body", new JSONObject().put("chat_id", chatId)
                .put("recipient_id", recipientId).put("message_id", messageId), "textgs-chat-" + chatId);
    }

    static Notification shown(Application app, int id) {
        for (var active : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (active.getId() == id) return active.getNotification();
        }
        return null;
    }

    @Test
    public void aPushForTheSignedInAccountIsShownRebuilt() throws Exception {
        Jobs.optIn("{\"names\":true,\"previews\":true}");
        Notification notification = shown(app, deliver(5, 7, 41));

        assertEquals(TextgsApplication.MESSAGE_CHANNEL_ID, notification.getChannelId());
        assertEquals("Ben Ode", notification.extras.getString(Notification.EXTRA_TITLE));
        NotificationCompat.MessagingStyle style =
                NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification);
        assertEquals("Ben Ode", style.getMessages().get(0).getPerson().getName());
        assertEquals("Are we still on for lunch?", style.getMessages().get(0).getText());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        Notification.Action reply = notification.actions[0];
        assertEquals("Reply", reply.title);
        assertEquals(InlineReplyReceiver.KEY_REPLY_TEXT, reply.getRemoteInputs()[0].getResultKey());
        assertEquals("textgs-conversation-7-5", notification.getShortcutId());
        assertEquals("textgs-conversation-7-5",
                app.getSystemService(ShortcutManager.class).getDynamicShortcuts().get(0).getId());
        assertNull(notification.getBubbleMetadata());
    }

    @Test
    public void pushesForOthersAreHeldBackAndOthersShowAsTheyCame() throws Exception {
        // Bound to Ann, not Ben.
        assertEquals(0, deliver(5, 8, 41));
        assertEquals(0, app.getSystemService(NotificationManager.class).getActiveNotifications().length);

        // No chat: the push service shows the push as it came.
        Notification plain = shown(app, OneSignal.deliver("Hello", "From the team", new JSONObject(), null));
        assertEquals("Hello", plain.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(OneSignal.DEFAULT_CHANNEL_ID, plain.getChannelId());

        // No opt-ins: the generic text.
        Notification generic = shown(app, deliver(5, 7, 41));
        assertEquals("New message", generic.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("You have a new message", NotificationCompat.MessagingStyle
                .extractMessagingStyleFromNotification(generic).getMessages().get(0).getText());
    }
}
