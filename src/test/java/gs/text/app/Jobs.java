package gs.text.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.CookieManager;

import java.util.function.BooleanSupplier;

/** What the tests share: the session cookie, and waiting for the app's background work. */
final class Jobs {
    private Jobs() {}

    static void signIn(String session) {
        CookieManager.getInstance().setCookie("https://messenger.example", "textgs_token=" + session);
    }

    /** Runs the main looper until done holds, while the app's network threads work. */
    static void await(BooleanSupplier done) {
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
        return context.getSharedPreferences("textgs_push_identity", Context.MODE_PRIVATE)
                .getString("last_user", "");
    }

    /** Signs in and binds the push identity as the app does after a page load. */
    static void bind(Context context, String session) {
        signIn(session);
        PushIdentity.refresh(context);
        await(() -> !boundUser(context).isEmpty());
    }
}
