/*
 * Uses the Reply action on message notifications by sending its PendingIntent with RemoteInput
 * results, as the system does, then checks what reaches the server and how the notification
 * changes. A reply the server accepts turns the notification into "Reply sent" and schedules its
 * dismissal on the main looper. Empty text, a chat the account is not in, or a missing session
 * each show "Reply not sent". Every test starts from a fresh binding and an empty request log.
 */
package gs.text.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.CookieManager;

import java.time.Duration;

import messenger.MessengerServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InlineReplyTest extends Jobs {

    @Before
    public void annSignedIn() {
        signOut(app);
        bind(app, "ann-session");
        // Cleared after binding so that the binding's own requests don't count in the send-message
        // assertions.
        server.requests.clear();
    }

    /** Types text into the notification's Reply action, as the system sends it. */
    private void reply(int id, String text) throws Exception {
        Notification.Action action = shown(id).actions[0];
        Intent typed = new Intent();
        Bundle results = new Bundle();
        results.putCharSequence(InlineReplyReceiver.KEY_REPLY_TEXT, text);
        // Packs the text under the reply key in the same form the system gives a RemoteInput
        // result.
        android.app.RemoteInput.addResultsToIntent(action.getRemoteInputs(), typed, results);
        action.actionIntent.send(app, 0, typed);
    }

    private String title(int id) {
        Notification notification = shown(id);
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TITLE);
    }

    /** Waits for "Reply sent" and for the dismissal that the reply thread schedules after it. */
    private void acknowledged(int id) {
        // Both conditions are needed because the title changes before the dismissal is posted, so
        // waiting on the title alone could race the reply thread.
        await(() -> "Reply sent".equals(title(id))
                && !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
    }

    @Test
    public void aReplySendsTheMessageThenClearsTheNotificationAndItsSummary() throws Exception {
        int first = deliver(5, 7, 41);
        int second = deliver(5, 7, 41);
        // The group summary's id is the hash of the group key that deliver uses for chat 5.
        int summary = "textgs-chat-5".hashCode();

        reply(first, "On my way");
        acknowledged(first);
        MessengerServer.Message sent = server.messages().get(server.messages().size() - 1);
        assertEquals(new MessengerServer.Message(sent.id(), 5, 7, "On my way"), sent);
        // 1,750 ms of looper time lets the scheduled dismissal run. The summary stays while the
        // second push is still showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_750));
        assertNull(shown(first));
        assertEquals("1 conversation", shown(summary).extras.getString(Notification.EXTRA_TEXT));

        reply(second, "Thanks");
        acknowledged(second);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_750));
        // When the last notification of the chat is dismissed, its summary goes with it.
        assertNull(shown(second));
        assertNull(shown(summary));
    }

    @Test
    public void emptyTextAStrangersChatOrNoSessionShowReplyNotSent() throws Exception {
        int empty = deliver(5, 7, 41);
        // Whitespace-only text counts as empty and never reaches the server.
        reply(empty, "  ");
        await(() -> "Reply not sent".equals(title(empty)));
        assertFalse(server.requests.contains("POST /api/chat/send-message"));

        // Ann is not in chat 6: the server refuses.
        int stranger = deliver(6, 7, 42);
        reply(stranger, "Hi");
        await(() -> "Reply not sent".equals(title(stranger)));

        int signedOut = deliver(5, 7, 41);
        CookieManager.getInstance().removeAllCookies(null);
        reply(signedOut, "Hi");
        await(() -> "Reply not sent".equals(title(signedOut)));
        // Only the stranger's reply reached the server; the empty reply and the signed-out reply
        // both stopped before sending.
        assertEquals(1, server.requests.stream().filter("POST /api/chat/send-message"::equals).count());
    }
}
