/*
 * Handles the inline reply action on message notifications and posts the typed text to the chat
 * send endpoint. onReceive reads the reply and the chat extras, and it shows a failure notice
 * straight away when a precondition fails. Otherwise the send runs on one background thread, and
 * goAsync keeps the broadcast open during that work. After a successful send, acknowledgeReply
 * swaps each matching notification for a short "Reply sent" notice. dismissReply cancels those
 * notices 750 ms later and then has NotificationGroupSummary rebuild the affected groups. A failed
 * send ends in showResult's "Reply not sent" notice.
 */
package gs.text.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.onesignal.OneSignal;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class InlineReplyReceiver extends BroadcastReceiver {
    /**
     * The reply action's PendingIntent must carry this action, because matchesReply rebuilds an
     * intent with it to look that PendingIntent up.
     */
    public static final String ACTION_REPLY = "gs.text.app.action.INLINE_REPLY";
    /**
     * The reply action's RemoteInput must use this result key, since onReceive reads the typed
     * text under it.
     */
    public static final String KEY_REPLY_TEXT = "textgs_inline_reply";
    public static final String EXTRA_CHAT_ID = "chat_id";
    public static final String EXTRA_MESSAGE_ID = "message_id";
    public static final String EXTRA_SENDER_NAME = "sender_name";
    public static final String EXTRA_NOTIFICATION_ID = "notification_id";
    /**
     * A single shared thread runs queued replies one after another in submission order, never at
     * the same time.
     */
    private static final ExecutorService REPLY_EXECUTOR = Executors.newSingleThreadExecutor();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_REPLY.equals(intent.getAction())) return;
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        CharSequence input = remoteInput == null ? null : remoteInput.getCharSequence(KEY_REPLY_TEXT);
        // A missing RemoteInput bundle and whitespace-only text both become the empty string,
        // which the check below rejects.
        String reply = input == null ? "" : input.toString().trim();
        long chatId = intent.getLongExtra(EXTRA_CHAT_ID, 0);
        int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0);
        String senderName = intent.getStringExtra(EXTRA_SENDER_NAME);
        String bearer = PushIdentity.bearerToken();
        // Each of these cases shows the failure notice without a network call: an empty reply, a
        // chat id of 0 or less (including an absent extra), no bearer token, or a recipient_id
        // extra that PushIdentity.matchesRecipient rejects.
        if (reply.isEmpty() || chatId <= 0 || bearer == null || !PushIdentity.matchesRecipient(context, intent.getLongExtra("recipient_id", 0))) {
            showResult(context, notificationId, chatId, senderName, false);
            return;
        }
        // goAsync lets onReceive return while the send runs on the executor. Every path below
        // therefore calls pending.finish once, or the broadcast stays open.
        final PendingResult pending = goAsync();
        final NotificationManager manager = context.getSystemService(NotificationManager.class);
        REPLY_EXECUTOR.execute(() -> {
            boolean sent = false;
            try {
                // sendReply turns every error into false instead of throwing, so the finally block
                // picks the outcome from this flag alone.
                sent = sendReply(chatId, reply, bearer);
            } finally {
                if (sent) {
                    try {
                        acknowledgeReply(context, manager, intent);
                        // Let the acknowledgement show briefly before removing it.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            // finish runs after dismissal even if dismissal throws, so the
                            // broadcast is held only for the 750 ms delay.
                            try { dismissReply(context, manager, intent); }
                            finally { pending.finish(); }
                        }, 750);
                    } catch (RuntimeException cleanupFailure) {
                        // The reply was already delivered at this point, so a failed
                        // acknowledgement only releases the async result and shows no failure
                        // notice.
                        pending.finish();
                    }
                } else {
                    try { showResult(context, notificationId, chatId, senderName, false); }
                    finally { pending.finish(); }
                }
            }
        });
    }

    /**
     * Reposts each matching notification under its own tag and id as a silent "Reply sent" notice.
     * The marker keeps the reply URI, so matchesReply still finds the notice once its actions are
     * gone. It also keeps the original group, which the notice itself does not set, so
     * dismissReply can reconcile that group. From API 26 the original channel is reused; below
     * that the fixed channel id is used. setTimeoutAfter(1500) removes the notice by itself if
     * dismissal never runs.
     */
    private static void acknowledgeReply(Context context, NotificationManager manager, Intent intent) {
        StatusBarNotification[] active = manager.getActiveNotifications();
        for (StatusBarNotification candidate : active) {
            if (!matchesReply(candidate.getNotification(), context, intent)) continue;
            Bundle marker = new Bundle();
            marker.putString("textgs_reply_completed", replyIdentity(intent));
            marker.putString("textgs_reply_group", candidate.getNotification().getGroup());
            NotificationCompat.Builder completed = new NotificationCompat.Builder(context,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? candidate.getNotification().getChannelId() : "textgs_messages_v2")
                .setSmallIcon(R.drawable.textgs_mark_monochrome)
                .setContentTitle("Reply sent")
                .setContentText("Your message was sent")
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setTimeoutAfter(1500)
                .setAutoCancel(true)
                .addExtras(marker);
            manager.notify(candidate.getTag(), candidate.getId(), completed.build());
        }
    }

    /**
     * Cancels each notification that still matches, both in the system manager and in OneSignal's
     * record for that id. It collects the affected groups and logs how many active notifications
     * matched. Group summaries are reconciled on the main thread 1 s later.
     */
    private static void dismissReply(Context context, NotificationManager manager, Intent intent) {
        int matched = 0;
        Set<String> groups = new HashSet<>();
        StatusBarNotification[] active = manager.getActiveNotifications();
        for (StatusBarNotification candidate : active) {
            if (!matchesReply(candidate.getNotification(), context, intent)) continue;
            matched++;
            // Acknowledgement notices have no group of their own, so the group comes from the
            // marker. For example, an original in group textgs-chat-5 becomes a notice whose
            // marker still says textgs-chat-5.
            String group = candidate.getNotification().extras.getString("textgs_reply_group", candidate.getNotification().getGroup());
            if (group != null) groups.add(group);
            manager.cancel(candidate.getTag(), candidate.getId());
            OneSignal.getNotifications().removeNotification(candidate.getId());
        }
        // The log records only counts and whether the intent carried a data URI, never the reply
        // text.
        PushIdentity.diagnosticStage(context, "Reply delivered; active=" + active.length
                + "; matched=" + matched + "; URI=" + (intent.getData() != null));
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            for (String group : groups) NotificationGroupSummary.reconcile(context, group);
        }, 1_000);
    }

    // Rebuilds the reply action's PendingIntent to find the notifications that carry it.
    private static boolean matchesReply(Notification notification, Context context, Intent intent) {
        // Group summaries never match, so they are left to NotificationGroupSummary rather than
        // cancelled here.
        if ((notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0) return false;
        String identity = replyIdentity(intent);
        // An acknowledgement notice matches when its marker equals this intent's data URI.
        if (identity != null && identity.equals(notification.extras.getString("textgs_reply_completed"))) return true;
        // A null data URI cannot rebuild the matching PendingIntent, and a notification without
        // actions has nothing to compare against.
        if (intent.getData() == null || notification.actions == null) return false;
        long chatId = intent.getLongExtra(EXTRA_CHAT_ID, 0);
        long messageId = intent.getLongExtra(EXTRA_MESSAGE_ID, 0);
        // The PendingIntent lookup needs the same request code the action was created with. For
        // chat 5 and message 10 that is 5*31 + 10*17 + 2 = 327, masked to a non-negative int.
        int requestCode = (int) ((chatId * 31 + messageId * 17 + 2) & 0x7fffffffL);
        // FLAG_NO_CREATE only looks up an existing PendingIntent and returns null rather than
        // creating one.
        int flags = PendingIntent.FLAG_NO_CREATE
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        PendingIntent expected = PendingIntent.getBroadcast(context, requestCode,
                new Intent(context, InlineReplyReceiver.class).setAction(ACTION_REPLY)
                        .setData(intent.getData()), flags);
        if (expected == null) return false;
        for (Notification.Action action : notification.actions) {
            // Equal PendingIntents refer to the same underlying token, which identifies the action
            // built for this exact chat, message and data URI.
            if (expected.equals(action.actionIntent)) return true;
        }
        return false;
    }

    /**
     * The data URI doubles as the reply identity stored in, and compared with, the acknowledgement
     * marker. It is null when the intent has none.
     */
    private static String replyIdentity(Intent intent) {
        return intent.getData() == null ? null : intent.getData().toString();
    }

    /**
     * Sends the reply as a hand-built multipart/form-data POST. It returns true only for a 2xx
     * response whose JSON "status" is true, or whose "success" is true when "status" is absent.
     * Timeouts, I/O errors and a non-JSON body all become false.
     */
    private static boolean sendReply(long chatId, String message, String bearer) {
        HttpURLConnection connection = null;
        try {
            // The reply text is written into the body unescaped, so a random boundary keeps it
            // from being mistaken for a part delimiter.
            String boundary = "TextgsReply" + UUID.randomUUID().toString().replace("-", "");
            connection = (HttpURLConnection) new URL("https://messenger.example/api/chat/send-message").openConnection();
            connection.setRequestMethod("POST");
            // Redirects are not followed, so a 3xx status is reported as failure.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(3_000);
            connection.setReadTimeout(4_000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", "Bearer " + bearer);
            connection.setRequestProperty("X-Platform", "android");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try (OutputStream output = connection.getOutputStream()) {
                writeField(output, boundary, "chat_id", Long.toString(chatId));
                writeField(output, boundary, "message_type", "text");
                writeField(output, boundary, "message_content", message);
                writeField(output, boundary, "client_message_id",
                        "androidreply_" + UUID.randomUUID().toString().replace("-", ""));
                // The final boundary with a trailing "--" closes the multipart body.
                output.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // The error stream is read for non-2xx statuses, but its content is ignored because
            // the next line returns false.
            String body = readBody(status >= 200 && status < 300 ? connection.getInputStream()
                    : connection.getErrorStream());
            if (status < 200 || status >= 300) return false;
            JSONObject payload = new JSONObject(body);
            // Given {"success":true} with no "status" key, the inner optBoolean yields true and
            // becomes the outer default.
            return payload.optBoolean("status", payload.optBoolean("success", false));
        } catch (Exception failure) {
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Writes one form part: the boundary line, a Content-Disposition header naming the field, a
     * blank line, then the raw value and CRLF.
     */
    private static void writeField(OutputStream output, String boundary, String name, String value)
            throws Exception {
        String field = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name
                + "\"\r\n\r\n" + value + "\r\n";
        output.write(field.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Lines are joined without their line breaks, which is enough for JSON parsing. A null stream,
     * which getErrorStream can return, gives an empty string.
     */
    private static String readBody(InputStream stream) throws Exception {
        if (stream == null) return "";
        StringBuilder body = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) body.append(line);
        }
        return body.toString();
    }

    /**
     * With success false, it posts a high-priority "Reply not sent" notice under the original id,
     * replacing that notification and its reply action. An id of 0 falls back to 90401. Tapping
     * the notice opens MainActivity with the chat id.
     */
    private static void showResult(Context context, int originalId, long chatId, String sender, boolean success) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (success) {
            manager.cancel(originalId);
            return;
        }
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse("https://messenger.example/chat"), context, MainActivity.class)
                .putExtra("chat_id", chatId);
        // For chat 5 the request code is 5*31 + 90401 = 90556. FLAG_UPDATE_CURRENT refreshes the
        // extras of an existing PendingIntent with that code.
        int requestCode = (int) ((chatId * 31 + 90_401) & 0x7fffffffL);
        PendingIntent pending = PendingIntent.getActivity(context, requestCode, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder result = new NotificationCompat.Builder(context, "textgs_messages_v2")
                .setSmallIcon(R.drawable.textgs_mark_monochrome)
                .setContentTitle("Reply not sent")
                .setContentText("Open Messenger to reply" + (sender == null || sender.isBlank() ? "" : " to " + sender))
                .setContentIntent(pending)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);
        manager.notify(originalId == 0 ? 90_401 : originalId, result.build());
    }
}
