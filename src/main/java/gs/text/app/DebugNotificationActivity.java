/*
 * A QA activity driven by the query of its data URI. With mode=status it shows a diagnostics
 * screen with PushIdentity status text and a button that refreshes the registration and rereads
 * the status 6 s later. Two more buttons re-post the notification held in
 * PushIdentity.diagnosticNotification, one with its bubble and one without. Otherwise it reads
 * chat_id, message_id, sender and body and finishes at once. Four seconds later it posts a message
 * notification with an inline reply action aimed at InlineReplyReceiver.
 */
package gs.text.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

public final class DebugNotificationActivity extends ComponentActivity {
  /**
   * Adding 1 and 2 to this id gives distinct request codes for the tap and reply PendingIntents.
   */
  private static final int QA_NOTIFICATION_ID = 76431;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Uri data = getIntent().getData();
    if ("status".equals(value(data, "mode", ""))) {
      LinearLayout root = new LinearLayout(this);
      root.setOrientation(LinearLayout.VERTICAL);
      root.setPadding(32, 64, 32, 32);
      root.setBackgroundColor(Color.WHITE);
      TextView status = new TextView(this);
      status.setTextColor(Color.BLACK);
      status.setTextSize(18);
      status.setText("Messenger push diagnostics\n\n" + PushIdentity.diagnosticStatus(this));
      root.addView(status);
      Button refresh = new Button(this);
      refresh.setText("Refresh account registration");
      refresh.setOnClickListener(ignored -> {
        PushIdentity.refresh(this);
        // The status is reread 6 s later, and only if the activity is still alive.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
          if (!isFinishing() && !isDestroyed()) {
            status.setText("Messenger push diagnostics\n\n" + PushIdentity.diagnosticStatus(this));
          }
        }, 6_000L);
      });
      root.addView(refresh);
      // Builds two buttons: the one without a bubble first, then the one with it.
      for (boolean bubble : new boolean[] { false, true }) {
        Button nativeTest = new Button(this);
        nativeTest.setText(bubble ? "Test native conversation display" : "Test native display without bubble");
        nativeTest.setOnClickListener(ignored -> {
          Notification seed = PushIdentity.diagnosticNotification;
          // Stays null until a notification has been captured in this process.
          if (seed == null) {
            status.setText("Send a QA push first in this app process.");
            return;
          }
          try {
            // Rebuilds a platform builder from the stored notification so it can be altered and
            // posted again.
            Notification.Builder builder = Notification.Builder.recoverBuilder(this, seed);
            // On SDK 30 and later the no-bubble variant clears the bubble metadata and shortcut
            // id; on earlier releases both buttons post it unchanged.
            if (!bubble && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
              builder.setBubbleMetadata(null).setShortcutId(null);
            }
            // A fixed id, so each test replaces the previous test notification.
            getSystemService(NotificationManager.class).notify(76435, builder.build());
            status.setText("Native notify returned successfully.\n" +
              PushIdentity.diagnosticStatus(this));
            // Rereads the status after 1.5 s, and only if the activity is still alive.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
              if (!isFinishing() && !isDestroyed()) {
                status.setText("Native notify returned successfully.\n" +
                  PushIdentity.diagnosticStatus(this));
              }
            }, 1_500L);
          } catch (RuntimeException error) {
            // A failed notify is reported with the exception's class name and message.
            status.setText("Native display failed: " + error.getClass().getSimpleName() + "\n" +
              error.getMessage());
          }
        });
        root.addView(nativeTest);
      }
      setContentView(root);
      return;
    }
    long chatId = parseLong(data, "chat_id", 0L);
    // With no usable message_id, the current time in milliseconds is used.
    long messageId = parseLong(data, "message_id", System.currentTimeMillis());
    String sender = value(data, "sender", "Messenger QA");
    String body = value(data, "body", "Background reply test");

    // The notification is posted 4 s after the activity has finished.
    new Handler(Looper.getMainLooper()).postDelayed(() ->
      showNotification(chatId, messageId, sender, body), 4_000L);
    finish();
  }

  private void showNotification(long chatId, long messageId, String sender, String body) {
    // Tapping opens MainActivity on the chat URL with the chat id as an extra.
    Intent opener = new Intent(Intent.ACTION_VIEW, Uri.parse("https://messenger.example/chat"), this,
      MainActivity.class).putExtra("chat_id", chatId);
    PendingIntent tap = PendingIntent.getActivity(this, QA_NOTIFICATION_ID + 1, opener,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Intent replyIntent = new Intent(this, InlineReplyReceiver.class)
      .setAction("gs.text.app.action.INLINE_REPLY")
      .putExtra("chat_id", chatId)
      .putExtra("message_id", messageId)
      .putExtra("notification_id", QA_NOTIFICATION_ID)
      .putExtra("sender_name", sender);
    // On SDK 31 and later the reply intent is mutable so the system can add the typed text; the
    // tap intent stays immutable.
    PendingIntent reply = PendingIntent.getBroadcast(this, QA_NOTIFICATION_ID + 2, replyIntent,
      PendingIntent.FLAG_UPDATE_CURRENT |
      (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
    // The typed reply is delivered under this result key.
    RemoteInput input = new RemoteInput.Builder("textgs_inline_reply").setLabel("Reply").build();
    NotificationCompat.Action action = new NotificationCompat.Action.Builder(
      R.drawable.ic_reply, "Reply", reply)
      .addRemoteInput(input)
      .setAllowGeneratedReplies(true)
      .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
      .setShowsUserInterface(false)
      .build();
    NotificationCompat.Builder notification =
      new NotificationCompat.Builder(this, "textgs_messages_v2")
        .setSmallIcon(R.drawable.textgs_mark_monochrome)
        .setContentTitle(sender)
        .setContentText(body)
        .setContentIntent(tap)
        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setAutoCancel(true)
        .addAction(action);
    MessageNotificationStyle.apply(notification, chatId, sender, body);
    getSystemService(NotificationManager.class).notify(QA_NOTIFICATION_ID, notification.build());
  }

  private static String value(Uri data, String key, String fallback) {
    if (data == null) return fallback;
    String value = data.getQueryParameter(key);
    // A missing or blank parameter yields the fallback.
    return value == null || value.isBlank() ? fallback : value;
  }

  private static long parseLong(Uri data, String key, long fallback) {
    try {
      // The fallback goes in as text and is parsed back out; a non-numeric value such as "abc"
      // falls to the catch and returns the fallback.
      return Long.parseLong(value(data, key, Long.toString(fallback)));
    } catch (NumberFormatException ignored) {
      return fallback;
    }
  }
}
