/*
 * Base of the Robolectric tests. It starts one MessengerServer per test class on port 443 in
 * @BeforeClass and stops it in @AfterClass, and it offers helpers that sign in by cookie, bind
 * PushIdentity, deliver pushes and find active notifications. Cookies and the stored binding
 * outlive a single test in the process, so subclasses call signOut before bind in their @Before.
 * await is how a test waits for the app's background threads: it runs the main looper between
 * polls so that work those threads post can complete.
 */
package gs.text.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.onesignal.OneSignal;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import messenger.MessengerServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the tests share: the server stand-in, which a subclass's tests run against, the session,
 * and waiting for the app's background work.
 */
abstract class Jobs {
    static MessengerServer server;
    final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new MessengerServer(Path.of("stubs/server/messenger-data.txt"), 443);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** A sync without a cookie clears what an earlier test bound in this process. */
    static void signOut(Context context) {
        PushIdentity.refresh(context);
        // Idling runs what the refresh posted to the main looper before the test's next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void signIn(String session) {
        // Sets the session cookie on the app's origin, where CookieManager lookups for the app's
        // URLs, such as the one in the download listener, find it.
        CookieManager.getInstance().setCookie("https://messenger.example", "textgs_token=" + session);
    }

    /** Runs the main looper until done holds, while the app's network threads work. */
    static void await(BooleanSupplier done) {
        // Ten-second cap. Each round idles the main looper and then sleeps 5 ms so the network
        // threads can progress, which gives about 2,000 rounds at most.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static String boundUser(Context context) {
        // An empty string means no account is bound; bind polls until it is no longer empty.
        return context.getSharedPreferences("textgs_push_identity", Context.MODE_PRIVATE)
                .getString("last_user", "");
    }

    /** Signs in and binds the push identity as the app does after a page load. */
    static void bind(Context context, String session) {
        signIn(session);
        PushIdentity.refresh(context);
        await(() -> !boundUser(context).isEmpty());
    }

    /** A page load, whose opt-in script the page answers with flags. */
    static void optIn(String flags) {
        // Starts a MainActivity, fires its page-finished callback by hand and answers the last
        // evaluated script with flags; this is how the opt-ins get stored.
        WebView web = MainActivityTest.webView(Robolectric.buildActivity(MainActivity.class).setup().get());
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(flags);
    }

    /** A push of a message in the chat's group, as the push service delivers it. */
    static int deliver(long chatId, long recipientId, long messageId) throws Exception {
        // Returns the id of the notification shown, or 0 when the app held the push back. The
        // group key textgs-chat-<id> is what InlineReplyTest hashes to get the summary id.
        return OneSignal.deliver("Push title", "Push body", new JSONObject().put("chat_id", chatId)
                .put("recipient_id", recipientId).put("message_id", messageId), "textgs-chat-" + chatId);
    }

    Notification shown(int id) {
        // Matches active notifications on id only, ignoring any tag; returns null when none is
        // showing.
        for (var active : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (active.getId() == id) return active.getNotification();
        }
        return null;
    }
}
