/*
 * Filters and reshapes each incoming push before the SDK shows it. Pushes without a positive
 * chat_id pass through untouched, and pushes whose recipient_id fails the stored binding are
 * suppressed. Otherwise it fetches the sender name and preview, checks the binding again, and
 * installs an extender that adds open-chat and inline-reply actions. Debug builds record each
 * stage through diagnosticStage.
 */
package gs.text.app;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.onesignal.notifications.IDisplayableMutableNotification;
import com.onesignal.notifications.INotificationReceivedEvent;
import com.onesignal.notifications.INotificationServiceExtension;

import java.util.UUID;

import org.json.JSONObject;

public final class TextgsNotificationExtension implements INotificationServiceExtension {
    @Override
    public void onNotificationReceived(INotificationReceivedEvent event) {
        IDisplayableMutableNotification notification = event.getNotification();
        JSONObject additionalData = notification.getAdditionalData();
        long chatId = additionalData == null ? 0 : additionalData.optLong("chat_id", 0);
        // Returning without preventDefault leaves the SDK's default display in place.
        if (chatId <= 0) return;
        long recipientId = additionalData.optLong("recipient_id", 0);
        if (!PushIdentity.matchesRecipient(event.getContext(), recipientId)) {
            // Not bound to the signed-in account: do not display it.
            event.preventDefault();
            return;
        }
        // A missing message_id defaults to 0 and still feeds the request codes.
        long messageId = additionalData.optLong("message_id", 0);
        NotificationNames.Metadata metadata =
                NotificationNames.fetch(event.getContext(), recipientId, chatId, messageId);
        // Checking again after the fetch means a sign-out or account switch during it still
        // suppresses the push.
        if (!PushIdentity.matchesRecipient(event.getContext(), recipientId)) {
            event.preventDefault();
            return;
        }
        String senderName = metadata.name;
        int notificationId = notification.getAndroidNotificationId();
        // A fresh id for each delivery, used as the reply intent's data URI; intents with
        // different data never share a PendingIntent, even if their request codes collide.
        String deliveryId = UUID.randomUUID().toString();
        PushIdentity.diagnosticStage(event.getContext(), "Extender registered");

        // The SDK runs the extender later while building the notification; it uses only values
        // captured above.
        notification.setExtender(builder -> {
            PushIdentity.diagnosticStage(event.getContext(), "Extender entered");
            Intent openIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://messenger.example/chat"),
                            event.getContext(), MainActivity.class);
            openIntent.putExtra("chat_id", chatId);
            openIntent.putExtra("recipient_id", recipientId);
            // FLAG_UPDATE_CURRENT overwrites extras on a matching PendingIntent, and open intents
            // differ only in extras, so the request code keeps chats and messages apart.
            PendingIntent openChat = PendingIntent.getActivity(
                    event.getContext(), stableRequestCode(chatId, messageId, 1), openIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Intent replyIntent = new Intent(event.getContext(), InlineReplyReceiver.class)
                    .setAction("gs.text.app.action.INLINE_REPLY")
                    .setData(Uri.parse("textgs://reply/" + deliveryId))
                    .putExtra("textgs_delivery_id", deliveryId)
                    .putExtra("chat_id", chatId)
                    .putExtra("recipient_id", recipientId)
                    .putExtra("message_id", messageId)
                    .putExtra("notification_id", notificationId)
                    .putExtra("sender_name", senderName);
            // On API 31+ the reply intent must be mutable so the system can attach the typed text;
            // earlier versions need no flag.
            int replyMutability = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? PendingIntent.FLAG_MUTABLE : 0;
            PendingIntent replyPendingIntent = PendingIntent.getBroadcast(
                    event.getContext(), stableRequestCode(chatId, messageId, 2), replyIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | replyMutability);
            // The typed reply arrives under this key in the intent's remote-input results.
            RemoteInput remoteInput = new RemoteInput.Builder("textgs_inline_reply")
                    .setLabel("Reply").build();
            NotificationCompat.Action replyAction = new NotificationCompat.Action.Builder(
                            R.drawable.ic_reply, "Reply", replyPendingIntent)
                    .addRemoteInput(remoteInput).setAllowGeneratedReplies(false)
                    .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
                    .setShowsUserInterface(false).build();

            // Also storing deliveryId in the extras links the shown notification to its reply
            // intent.
            builder.getExtras().putString("textgs_delivery_id", deliveryId);
            builder.setChannelId(TextgsApplication.MESSAGE_CHANNEL_ID)
                    .setSmallIcon(R.drawable.textgs_mark_monochrome)
                    .setContentIntent(openChat)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setAutoCancel(true)
                    .addAction(replyAction);

            builder.setContentTitle(metadata.name).setContentText(metadata.preview);

            // Apply the message notification style
            MessageNotificationStyle.apply(builder, chatId, metadata.name, metadata.preview);
            PushIdentity.diagnosticStage(event.getContext(), "Reply and style ready");
            ConversationBubbles.attach(event.getContext(), builder, chatId, recipientId);

            // Disable Bubbles
            builder.setBubbleMetadata(null);

            if (BuildConfig.DEBUG) {
                // The trial build is for diagnostics only; its failure is caught, so the SDK still
                // gets the builder.
                try {
                    PushIdentity.diagnosticNotification = builder.build();
                    PushIdentity.diagnosticStage(event.getContext(),
                            "Build passed; awaiting SDK display");
                } catch (RuntimeException error) {
                    PushIdentity.diagnosticStage(event.getContext(),
                            "Build failed: " + error.getClass().getSimpleName());
                }
            }
            return builder;
        });
    }

    /**
     * Gives the same inputs the same code in any process; masking clears the sign bit, so the
     * result is non-negative even after overflow. Chat 5, message 10: 155 + 170 + 1 = 326 for open
     * and 327 for reply.
     */
    private static int stableRequestCode(long chatId, long messageId, int operation) {
        long value = (chatId * 31L + messageId * 17L + operation);
        return (int) (value & Integer.MAX_VALUE);
    }
}
