/*
 * Opens DebugNotificationActivity through textgs-qa deep links, resolved as the system would, and
 * checks the QA test push and the diagnostics screen. A push link finishes the activity at once
 * and posts a notification after a delay measured on the main-looper clock. With no query, the
 * push uses default title and text and takes the current time as its message id. The status link
 * keeps the activity open, showing a status text and buttons whose child positions the test relies
 * on. newProcess resets the sign-in and PushIdentity.diagnosticNotification so that each test
 * starts like a fresh process.
 */
package gs.text.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DebugScreenTest extends Jobs {

    @Before
    public void newProcess() {
        signOut(app);
        PushIdentity.diagnosticNotification = null;
    }

    /** Starts what the deep link resolves to, as the system would. */
    private Activity open(String link) {
        // Fails early if the manifest routes the link to any other activity, before the activity
        // under test is built.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        assertEquals(DebugNotificationActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return Robolectric.buildActivity(DebugNotificationActivity.class, intent).setup().get();
    }

    private long qaMessageId(Notification qa) {
        // Reads the message id back from the intent saved in the reply action's PendingIntent; 0
        // means the extra is missing.
        return shadowOf(qa.actions[0].actionIntent).getSavedIntent().getLongExtra("message_id", 0);
    }

    @Test
    public void aQaLinkPostsATestMessageFourSecondsLater() {
        assertTrue(open("textgs-qa://push?chat_id=5&message_id=9&sender=Ann&body=Hi").isFinishing());
        // After 3,900 ms nothing is shown, and 100 ms more brings the push, which pins the delay
        // at exactly 4,000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3_900));
        assertNull(shown(76431));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Notification qa = shown(76431);
        assertEquals(TextgsApplication.MESSAGE_CHANNEL_ID, qa.getChannelId());
        NotificationCompat.MessagingStyle.Message message = NotificationCompat.MessagingStyle
                .extractMessagingStyleFromNotification(qa).getMessages().get(0);
        assertEquals("Ann", message.getPerson().getName());
        assertEquals("Hi", message.getText());
        assertEquals(InlineReplyReceiver.KEY_REPLY_TEXT, qa.actions[0].getRemoteInputs()[0].getResultKey());
        assertEquals(9, qaMessageId(qa));

        // With no message_id, the id must fall between the two clock readings taken around the
        // open, so it comes from the current time in milliseconds.
        long before = System.currentTimeMillis();
        open("textgs-qa://push");
        long after = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        qa = shown(76431);
        assertEquals("Messenger QA", qa.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Background reply test", qa.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(qaMessageId(qa) >= before && qaMessageId(qa) <= after);
    }

    @Test
    public void diagnosticsRefreshTheAccountAndRepostAHandledPush() throws Exception {
        // A cookie without a refresh, so the status shows the session cookie but no account
        // binding yet.
        signIn("ann-session");
        ViewGroup root = (ViewGroup) ((ViewGroup) open("textgs-qa://push?mode=status")
                .findViewById(android.R.id.content)).getChildAt(0);
        TextView status = (TextView) root.getChildAt(0);
        assertTrue(status.getText().toString().startsWith("Messenger push diagnostics\n\nSession cookie: true\n"
                + "Account binding: false\n"));
        assertTrue(status.getText().toString().contains("Channel importance: 4\n"));
        // With no QA push sent in this process, the repost button only explains that there is
        // nothing to repost.
        root.getChildAt(2).performClick();
        assertEquals("Send a QA push first in this app process.", status.getText().toString());

        // The refresh button binds the account. Six seconds of main-looper time then pass before
        // the status is expected to show the new binding.
        root.getChildAt(1).performClick();
        await(() -> "7".equals(boundUser(app)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(status.getText().toString().contains("Account binding: true\nSession binding matches: true\n"));

        // Once a push has been handled, both repost buttons post it under the same id: the fourth
        // child keeps the conversation shortcut and the third drops it.
        deliver(5, 7, 41);
        root.getChildAt(3).performClick();
        assertTrue(status.getText().toString().startsWith("Native notify returned successfully.\n"));
        assertEquals("textgs-conversation-7-5", shown(76435).getShortcutId());
        root.getChildAt(2).performClick();
        assertTrue(status.getText().toString().startsWith("Native notify returned successfully.\n"));
        assertNull(shown(76435).getShortcutId());
    }
}
