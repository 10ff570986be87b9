/*
 * Checks how the app rebuilds a message push for the bound account. The opt-ins stored from a page
 * decide whether the sender's name and the real text appear. Pushes for another recipient are held
 * back, and pushes with no chat are shown by the push library as they came. Each test first signs
 * out and then binds the same session.
 */
package gs.text.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.ShortcutManager;

import androidx.core.app.NotificationCompat;

import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagePushTest extends Jobs {

    @Before
    public void annSignedIn() {
        signOut(app);
        bind(app, "ann-session");
    }

    @Test
    public void aPushForTheSignedInAccountIsShownRebuilt() throws Exception {
        // Both opt-ins on, so the title and the message show the sender's name and the real text
        // instead of the generic wording.
        optIn("{\"names\":true,\"previews\":true}");
        Notification notification = shown(deliver(5, 7, 41));

        assertEquals(TextgsApplication.MESSAGE_CHANNEL_ID, notification.getChannelId());
        assertEquals("Ben Ode", notification.extras.getString(Notification.EXTRA_TITLE));
        NotificationCompat.MessagingStyle style =
                NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification);
        assertEquals("Ben Ode", style.getMessages().get(0).getPerson().getName());
        assertEquals("Are we still on for lunch?", style.getMessages().get(0).getText());
        // Tapping the notification opens MainActivity, and the Reply action uses the inline reply
        // key.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        Notification.Action reply = notification.actions[0];
        assertEquals("Reply", reply.title);
        assertEquals(InlineReplyReceiver.KEY_REPLY_TEXT, reply.getRemoteInputs()[0].getResultKey());
        // The shortcut id joins recipient 7 and chat 5, and a dynamic shortcut with that same id
        // is published.
        assertEquals("textgs-conversation-7-5", notification.getShortcutId());
        assertEquals("textgs-conversation-7-5",
                app.getSystemService(ShortcutManager.class).getDynamicShortcuts().get(0).getId());
        // No bubble metadata is attached even though a conversation shortcut exists.
        assertNull(notification.getBubbleMetadata());
    }

    @Test
    public void pushesForOthersAreHeldBackAndOthersShowAsTheyCame() throws Exception {
        // Bound to Ann, not Ben.
        assertEquals(0, deliver(5, 8, 41));
        // deliver returned 0 and nothing at all is active, so the push for recipient 8 was dropped
        // rather than shown unchanged.
        assertEquals(0, app.getSystemService(NotificationManager.class).getActiveNotifications().length);

        // No chat: the push service shows the push as it came.
        Notification plain = shown(OneSignal.deliver("Hello", "From the team", new JSONObject(), null));
        assertEquals("Hello", plain.extras.getString(Notification.EXTRA_TITLE));
        // Without a chat_id, the push keeps its own title and the push library's default channel.
        assertEquals(OneSignal.DEFAULT_CHANNEL_ID, plain.getChannelId());

        // No opt-ins: the generic text.
        Notification generic = shown(deliver(5, 7, 41));
        // No opt-ins were stored in this test, so both the title and the message text fall back to
        // the generic wording.
        assertEquals("New message", generic.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("You have a new message", NotificationCompat.MessagingStyle
                .extractMessagingStyleFromNotification(generic).getMessages().get(0).getText());
    }
}
