/*
 * Makes a message notification bubble-capable on SDK 30 and later, and leaves it untouched on
 * older releases. attach builds an intent for ConversationBubbleActivity that carries the chat and
 * recipient ids, and draws an icon. It then publishes a long-lived dynamic shortcut with a Person.
 * Only when the system accepts that shortcut does it set the builder's shortcut id, person and
 * bubble metadata. The shortcut id format must match the one ConversationBubbleActivity uses to
 * find and remove these notifications.
 */
package gs.text.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.util.Collections;

/// Adds a conversation shortcut and bubble metadata to a message notification on SDK 30 and later.
final class ConversationBubbles {
  private ConversationBubbles() {}

  static void attach(
    Context context, NotificationCompat.Builder builder, long chatId, long recipientId
  ) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
    // One shortcut per recipient and chat pair, e.g. recipient 7 and chat 42 give
    // "textgs-conversation-7-42".
    String shortcutId = "textgs-conversation-" + recipientId + "-" + chatId;
    // The per-pair data URI makes intents for different conversations unequal, so with request
    // code 0 each pair keeps its own PendingIntent instead of overwriting another's extras.
    Intent intent = new Intent(context, ConversationBubbleActivity.class)
      .setAction(Intent.ACTION_VIEW)
      .setData(Uri.parse("textgs-internal://conversation/" + recipientId + "/" + chatId))
      .putExtra("chat_id", chatId)
      .putExtra("recipient_id", recipientId);

    // Draws a speech-bubble icon with three dots for the shortcut and bubble.
    Bitmap artwork = Bitmap.createBitmap(324, 324, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(artwork);
    canvas.drawColor(0xFF7043E6);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(Color.WHITE);
    // The bubble body spans x 91 to 233, centred on 162, the middle of the 324 px square.
    canvas.drawRoundRect(91f, 104f, 233f, 202f, 28f, 28f, paint);
    Path tail = new Path();
    tail.moveTo(108f, 188f);
    tail.lineTo(108f, 220f);
    tail.lineTo(144f, 193f);
    tail.close();
    canvas.drawPath(tail, paint);
    paint.setColor(0xFF7043E6);
    // Draws three dots at x = 126, 162 and 198.
    for (int x = 126; x <= 198; x += 36) canvas.drawCircle(x, 153f, 7f, paint);
    IconCompat icon = IconCompat.createWithAdaptiveBitmap(artwork);
    // The Person key equals the shortcut id, tying the sender to this conversation.
    Person person = new Person.Builder()
      .setName("Messenger conversation")
      .setKey(shortcutId)
      .setIcon(icon)
      .build();
    try {
      ShortcutInfoCompat shortcut =
        new ShortcutInfoCompat.Builder(context, shortcutId)
          .setShortLabel("Messenger conversation")
          .setIcon(icon)
          .setIntent(intent)
          .setPerson(person)
          .setLongLived(true)
          .setCategories(Collections.singleton("gs.text.app.CONVERSATION"))
          .build();
      // A refused shortcut returns with the builder unchanged.
      if (!ShortcutManagerCompat.pushDynamicShortcut(context, shortcut)) return;
      // From SDK 31 mutability must be stated explicitly, and the bubble intent is made mutable
      // there.
      int flags = PendingIntent.FLAG_UPDATE_CURRENT |
        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);

      PendingIntent bubble =
        PendingIntent.getActivity(context, 0, intent, flags);
      // The bubble is 520 dp tall when expanded and starts collapsed.
      builder.setShortcutId(shortcutId)
        .addPerson(person)
        .setBubbleMetadata(new NotificationCompat.BubbleMetadata.Builder(bubble, icon)
          .setDesiredHeight(520)
          .setAutoExpandBubble(false)
          .build());
    } catch (RuntimeException ignored) {
      // A rejected shortcut leaves the ordinary message notification unchanged.
    }
  }
}
