/*
 * Links the push SDK's user to the web session stored in a cookie, and gates incoming pushes on
 * that link. bearerToken reads the session from the cookie. sync runs on the main thread and
 * decides whether to log out, skip, or ask the server for an identity. That request runs on one
 * background thread, and its result returns to the main thread to log the SDK in and store the
 * external id with a SHA-256 fingerprint of the session. matchesRecipient compares each push's
 * recipient with that stored binding. verifiedSession, refreshAfter and pending are written only
 * on the main thread.
 */
package gs.text.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.webkit.CookieManager;

import com.onesignal.OneSignal;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class PushIdentity {
    /**
     * LAST_USER holds the external id last logged in and SESSION_HASH the fingerprint of the
     * session it came from; every clear wipes both together.
     */
    private static final String PREFS = "textgs_push_identity";
    private static final String LAST_USER = "last_user";
    private static final String SESSION_HASH = "session_hash";
    private static final String COOKIE_NAME = "textgs_token";
    /**
     * A valid app id has the 8-4-4-4-12 hex-digit UUID shape; isConfigured trims it first.
     */
    private static final Pattern APP_ID = Pattern.compile(
            "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ExecutorService NETWORK = Executors.newSingleThreadExecutor();
    /**
     * verifiedSession is the session whose identity login last succeeded; refreshAfter is the
     * elapsedRealtime deadline until which sync treats it as fresh.
     */
    private static String verifiedSession;
    private static long refreshAfter;
    /**
     * True while an identity request is in flight, so at most one runs at a time.
     */
    private static boolean pending;
    /**
     * Written on the network thread and read by diagnosticStatus, hence volatile.
     */
    private static volatile String identityResult = "Not requested in this process";
    /**
     * Set by the notification extension in debug builds after a trial build.
     */
    static volatile Notification diagnosticNotification;

    private PushIdentity() {}

    static boolean isConfigured() {
        return APP_ID.matcher(BuildConfig.ONESIGNAL_APP_ID.trim()).matches();
    }

    static void sync(Context context) {
        // Hops to the main thread with the application context, so the posted task keeps no
        // shorter-lived context.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN.post(() -> sync(context.getApplicationContext()));
            return;
        }
        if (!isConfigured()) return;
        String session = bearerToken();
        // No cookie means signed out: the SDK user is dropped and the binding cleared, so
        // recipientStatus then rejects every push.
        if (session == null) {
            OneSignal.logout();
            verifiedSession = null;
            refreshAfter = 0L;
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
            return;
        }
        // The same session verified less than 240 s ago needs no new request.
        if (session.equals(verifiedSession) && SystemClock.elapsedRealtime() < refreshAfter) {
            return;
        }
        // A sync arriving mid-request is dropped; the completion handler re-reads the cookie and
        // re-syncs if it changed.
        if (pending) {
            return;
        }

        SharedPreferences storage =
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String previousSessionHash = storage.getString(SESSION_HASH, "");
        // After a process restart verifiedSession is null, but a stored user plus a matching
        // fingerprint still counts as the same session, so no logout happens.
        boolean sameSession = !storage.getString(LAST_USER, "").isEmpty()
                && fingerprint(session).equals(previousSessionHash);
        // For a new session, the old SDK user and binding go before the request, so pushes for the
        // previous account stop matching while it runs.
        if (!session.equals(verifiedSession) && !sameSession) {
            OneSignal.logout();
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
        }

        pending = true;
        NETWORK.execute(() -> {
            JSONObject body = fetchIdentity(session);
            MAIN.post(() -> {
                pending = false;
                // If the cookie changed during the request, the result is discarded and sync runs
                // again for the current cookie, which may log out instead.
                if (!session.equals(bearerToken())) {
                    sync(context);
                    return;
                }
                // A failed request leaves the state as it was; pending is already false, so the
                // next sync retries.
                if (body == null) return;
                String externalId = body.optString("external_id", "");
                String token = body.optString("token", "");
                // External id must be a positive decimal with no leading zero: "42" passes, "042"
                // and "0" fail.
                if (!body.optBoolean("success")
                        || !externalId.matches("[1-9][0-9]*")
                        || token.isEmpty()) return;

                OneSignal.login(externalId, token);
                OneSignal.updateUserJwt(externalId, token);
                verifiedSession = session;
                // 240_000 ms is four minutes before the same session triggers another request.
                refreshAfter = SystemClock.elapsedRealtime() + 240_000L;
                // recipientStatus checks incoming pushes against exactly these two values.
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                        .putString(LAST_USER, externalId)
                        .putString(SESSION_HASH, fingerprint(session)).apply();
            });
        });
    }

    /**
     * Zeroing refreshAfter forces a request even for a verified session, unless one is already
     * pending.
     */
    static void refresh(Context context) {
        MAIN.post(() -> {
            refreshAfter = 0L;
            sync(context.getApplicationContext());
        });
    }

    static boolean matchesRecipient(Context context, long recipientId) {
        String status = recipientStatus(context, recipientId);
        // Debug builds keep the latest outcome for the "Last notification check" line of
        // diagnosticStatus.
        if (BuildConfig.DEBUG) {
            context.getSharedPreferences("textgs_push_qa", Context.MODE_PRIVATE)
                    .edit().putString("last_check", status).apply();
        }
        return "Matched".equals(status);
    }

    /**
     * Returns "Matched" only when the id is positive, a cookie exists, the stored user equals the
     * id in decimal, and the stored fingerprint equals the current cookie's. For example,
     * recipient 42 with LAST_USER "42" still gives "Session changed" if the cookie was replaced.
     */
    private static String recipientStatus(Context context, long recipientId) {
        if (recipientId <= 0) return "Missing recipient";
        String session = bearerToken();
        if (session == null) return "No session cookie";

        SharedPreferences storage =
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String expected = Long.toString(recipientId);
        if (!expected.equals(storage.getString(LAST_USER, ""))) {
            return "Recipient binding mismatch";
        }
        return fingerprint(session).equals(storage.getString(SESSION_HASH, ""))
                ? "Matched" : "Session changed";
    }

    static String diagnosticStatus(Context context) {
        // Release builds get an empty string; debug builds get one "label: value" line per check.
        if (!BuildConfig.DEBUG) return "";
        SharedPreferences storage =
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String session = bearerToken();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Channels exist only on API 26+, so older devices report "Not applicable".
        NotificationChannel channel = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? manager.getNotificationChannel(TextgsApplication.MESSAGE_CHANNEL_ID)
                : null;
        return "Session cookie: " + (session != null) + "\n"
                + "Account binding: " + !storage.getString(LAST_USER, "").isEmpty() + "\n"
                + "Session binding matches: "
                + (session != null && fingerprint(session).equals(storage.getString(SESSION_HASH, ""))) + "\n"
                + "Identity request: " + identityResult + "\n"
                + "Pending: " + pending + "\n"
                + "SDK account matches: "
                + storage.getString(LAST_USER, "").equals(OneSignal.getUser().getExternalId()) + "\n"
                + "Push opted in: " + OneSignal.getUser().getPushSubscription().getOptedIn() + "\n"
                + "Push token present: "
                + !OneSignal.getUser().getPushSubscription().getToken().isEmpty() + "\n"
                + "Last notification check: " + context
                .getSharedPreferences("textgs_push_qa", Context.MODE_PRIVATE)
                .getString("last_check", "None since diagnostic update") + "\n"
                + "Display stage: " + context
                .getSharedPreferences("textgs_push_qa", Context.MODE_PRIVATE)
                .getString("display_stage", "Not recorded") + "\n"
                + "Channel importance: "
                + (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? "Not applicable"
                : channel == null ? "Missing" : channel.getImportance()) + "\n"
                + "Active notifications: " + manager.getActiveNotifications().length;
    }

    static void diagnosticStage(Context context, String stage) {
        if (!BuildConfig.DEBUG) return;
        // Each stage overwrites the previous one, so only the latest is shown.
        context.getSharedPreferences("textgs_push_qa", Context.MODE_PRIVATE)
                .edit().putString("display_stage", stage).apply();
    }

    /**
     * SHA-256 of the UTF-8 session, Base64 without line breaks; only this digest is written to
     * preferences.
     */
    private static String fingerprint(String session) {
        try {
            return Base64.encodeToString(MessageDigest.getInstance("SHA-256")
                    .digest(session.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * POSTs the session as a bearer token with 5 s timeouts. Returns parsed JSON, or null for a
     * non-200 status, an oversized body, or any I/O or parse failure, and records the outcome in
     * identityResult.
     */
    private static JSONObject fetchIdentity(String session) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(
                    "https://messenger.example/api/users/push/native-identity").openConnection();
            // A redirect comes back as a 3xx status and so counts as failure.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(5_000);
            connection.setRequestProperty("Authorization", "Bearer " + session);
            connection.setRequestProperty("X-Platform", "android");

            int status = connection.getResponseCode();
            identityResult = "HTTP " + status;
            if (status != HttpURLConnection.HTTP_OK) return null;
            try (InputStream stream = connection.getInputStream()) {
                // One extra byte detects bodies over the 8192-byte limit.
                byte[] buffer = new byte[8193];
                int used = 0;
                // Reads until end of stream or until the buffer is full, so at most 8193 bytes are
                // taken.
                while (used < buffer.length) {
                    int read = stream.read(buffer, used, buffer.length - used);
                    if (read == -1) break;
                    used += read;
                }
                // A body of exactly 8192 bytes is still accepted.
                if (used > 8192) return null;
                return new JSONObject(new String(buffer, 0, used, StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
            // Parse errors also land here, replacing the "HTTP 200" just recorded.
            identityResult = "Connection failed";
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Scans the site's "; "-separated cookie header for the first entry named exactly
     * textgs_token. "a=1; textgs_token=abc" yields "abc"; an empty value yields null.
     */
    static String bearerToken() {
        String cookieHeader = CookieManager.getInstance().getCookie("https://messenger.example");
        if (cookieHeader == null) return null;
        for (String entry : cookieHeader.split(";")) {
            String pair = entry.trim();
            int separator = pair.indexOf('=');
            // separator <= 0 skips entries with no '=' or an empty name.
            if (separator <= 0 || !COOKIE_NAME.equals(pair.substring(0, separator))) continue;
            String token = pair.substring(separator + 1).trim();
            return token.isEmpty() ? null : token;
        }
        return null;
    }
}
