/*
 * Decides whether message notifications may show a real chat name and preview. capture reads the
 * signed-in user's preferences from the web app's localStorage through the WebView. It stores them
 * together with the user id and session hash they belong to. fetch later uses those flags to ask
 * the server for one message's name and preview. It returns generic text whenever the flags,
 * owner, session or recipient do not line up, or the request fails in any way. Until a capture
 * callback has stored flags, fetch always returns the fallback.
 */
package gs.text.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class NotificationNames {
    /**
     * Display name and preview text returned by fetch, either from the server or as the generic
     * fallback.
     */
    static final class Metadata {
        final String name;
        final String preview;
        Metadata(String name, String preview) { this.name = name; this.preview = preview; }
    }

    private NotificationNames() {}

    static void capture(Context context, WebView webView) {
        SharedPreferences webState = context.getSharedPreferences("textgs_push_identity", Context.MODE_PRIVATE);
        String user = webState.getString("last_user", "");
        String session = webState.getString("session_hash", "");
        // The user id must be a positive decimal with no leading zero, because it is spliced into
        // the localStorage key in the script below.
        if (!user.matches("[1-9][0-9]*") || session.isEmpty()) return;
        Uri page = Uri.parse(webView.getUrl() != null ? webView.getUrl() : "");
        // Only https pages on the expected host are read; any other page, including a null URL,
        // returns without changing stored flags.
        if (!"https".equals(page.getScheme()) || !"messenger.example".equals(page.getHost())) return;
        SharedPreferences stored = context.getSharedPreferences("textgs_notification_names", Context.MODE_PRIVATE);
        // Stored flags are cleared before the script runs, so fetch falls back until the callback
        // writes fresh ones.
        stored.edit().clear().apply();
        // The script returns {} on the wrong origin or any error. Each flag is true only when it
        // is stored as the boolean true.
        webView.evaluateJavascript("(()=>{try{if(location.origin!=='https://messenger.example')return {};const p=JSON.parse(localStorage.getItem('textgs_notifications_v1_" + user + "')||'{}');return {names:p.names===true,previews:p.androidPreviews===true}}catch(e){return {}}})()", value -> {
            // The callback arrives asynchronously. If the user or session changed in the meantime,
            // the result is dropped instead of being stored for the wrong account.
            if (!user.equals(webState.getString("last_user", "")) || !session.equals(webState.getString("session_hash", ""))) return;
            try {
                JSONObject result = new JSONObject(value);
                stored.edit().putString("owner", user).putString("session", session)
                        .putBoolean("names", result.optBoolean("names", false))
                        .putBoolean("previews", result.optBoolean("previews", false)).apply();
            } catch (Exception invalid) { stored.edit().clear().apply(); }
        });
    }

    static Metadata fetch(Context context, long recipientId, long chatId, long messageId) {
        Metadata fallback = new Metadata("New message", "You have a new message");
        SharedPreferences webState = context.getSharedPreferences("textgs_push_identity", Context.MODE_PRIVATE);
        SharedPreferences stored = context.getSharedPreferences("textgs_notification_names", Context.MODE_PRIVATE);
        String currentSession = webState.getString("session_hash", "");
        // Falls back without a request in these cases: no positive message id, both flags off,
        // flags owned by another user, no current session or flags from an older session, or a
        // recipient that PushIdentity.matchesRecipient rejects.
        if (messageId <= 0 || (!stored.getBoolean("names", false) && !stored.getBoolean("previews", false))
                || !String.valueOf(recipientId).equals(stored.getString("owner", ""))
                || currentSession.isEmpty() || !currentSession.equals(stored.getString("session", ""))
                || !PushIdentity.matchesRecipient(context, recipientId)) return fallback;
        String bearer = PushIdentity.bearerToken();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL("https://messenger.example/api/users/push/native-metadata").openConnection();
            connection.setRequestMethod("POST");
            connection.setInstanceFollowRedirects(false);
            // Short 1.5 s timeouts bound how long notification display can wait on this request.
            connection.setConnectTimeout(1_500);
            connection.setReadTimeout(1_500);
            connection.setRequestProperty("Authorization", "Bearer " + bearer);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("X-Platform", "android");
            connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(new JSONObject().put("chat_id", chatId).put("message_id", messageId)
                        .put("names", stored.getBoolean("names", false))
                        .put("previews", stored.getBoolean("previews", false)).toString()
                        .getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return fallback;
            // One byte over the limit detects oversized responses.
            byte[] body = new byte[2_049];
            int total = 0;
            try (InputStream input = connection.getInputStream()) {
                // Reads until end of stream or until the buffer is full. A body of 2049 bytes or
                // more fills the buffer and is rejected below, so at most 2048 bytes are parsed.
                for (int read; total < body.length && (read = input.read(body, total, body.length - total)) != -1;) total += read;
            }
            if (total > 2_048) return fallback;
            JSONObject result = new JSONObject(new String(body, 0, total, StandardCharsets.UTF_8));
            // The token and recipient are checked again after the round trip, so the result is
            // discarded if the identity changed while the request was in flight.
            if (!result.optBoolean("success") || !bearer.equals(PushIdentity.bearerToken())
                    || !PushIdentity.matchesRecipient(context, recipientId)) return fallback;
            String name = result.optString("name", fallback.name).trim();
            String preview = result.optString("preview", fallback.preview).trim();
            // The name is cut to 80 characters and the preview to 480, and a blank value after
            // trimming falls back to the generic text.
            return new Metadata(name.isEmpty() ? fallback.name : name.substring(0, Math.min(80, name.length())),
                    preview.isEmpty() ? fallback.preview : preview.substring(0, Math.min(480, preview.length())));
        } catch (Exception unavailable) {
            return fallback;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
