/*
 * Posts a chat id as JSON, with the session token as a bearer header, and reads at most 8 KiB of
 * reply. It builds a chat link from data.token when the reply's status is true. Every call runs on
 * one shared worker thread, so requests are handled one at a time in submission order. The
 * completion receives null for a non-200 code, an oversize body, a missing token or any exception.
 */
package gs.text.app;

import android.net.Uri;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONObject;

/// Asks the server for a conversation link under the user's session and passes it, or null,
/// to the callback on a background thread.
final class ConversationLink {
  private static final ExecutorService NETWORK = Executors.newSingleThreadExecutor();

  private ConversationLink() {}

  static void resolve(long chatId, String sessionToken, Consumer<String> completion) {
    NETWORK.execute(() -> {
      HttpURLConnection connection = null;
      String url = null;
      try {
        connection = (HttpURLConnection) new URL("https://messenger.example/api/chat/deep-link").openConnection();
        connection.setRequestMethod("POST");
        // Redirects are not followed, so a 3xx response fails the 200 check and yields null.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(5_000);
        connection.setReadTimeout(5_000);
        connection.setRequestProperty("Authorization", "Bearer " + sessionToken);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        try (OutputStream output = connection.getOutputStream()) {
          output.write(new JSONObject().put("chat_id", chatId).toString()
            .getBytes(StandardCharsets.UTF_8));
        }
        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
          JSONObject response = null;
          try (InputStream input = connection.getInputStream()) {
            // One byte over the limit: a body that fills the buffer is known to be too large, e.g.
            // a 9,000-byte body stops at 8,193 and is dropped, while 8,192 bytes are parsed.
            byte[] bytes = new byte[8_193];
            int offset = 0;
            for (int read; offset < bytes.length &&
                 (read = input.read(bytes, offset, bytes.length - offset)) != -1;) {
              offset += read;
            }
            // Responses over 8 KiB are rejected.
            if (offset <= 8_192) {
              response = new JSONObject(new String(bytes, 0, offset, StandardCharsets.UTF_8));
            }
          }
          if (response != null) {
            JSONObject data = response.optJSONObject("data");
            String token = data == null ? "" : data.optString("token", "");
            if (response.optBoolean("status") && !token.isEmpty()) {
              // The token is URI-encoded so reserved characters stay inside the query value.
              url = "https://messenger.example/chat?t=" + Uri.encode(token);
            }
          }
        }
      } catch (Exception ignored) {}
      finally {
        if (connection != null) connection.disconnect();
      }
      // Runs on the worker thread after disconnecting, with the link or null.
      completion.accept(url);
    });
  }
}
