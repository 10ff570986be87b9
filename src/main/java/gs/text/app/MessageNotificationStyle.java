/*
 * Gives a notification builder a one-to-one MessagingStyle: one message timestamped now from the
 * sender, addressed to a user named "You". It also sets a fixed colour, the message category,
 * private lock-screen visibility and a shown timestamp. A null or blank sender becomes "New
 * message", and a null message becomes empty text.
 */
package gs.text.app;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;

final class MessageNotificationStyle {
    private MessageNotificationStyle() {}

    static void apply(NotificationCompat.Builder builder, long chatId,
                      CharSequence sender, CharSequence message) {
        String senderName = sender == null || sender.toString().trim().isEmpty()
                ? "New message" : sender.toString();
        Person senderPerson = new Person.Builder().setName(senderName).build();
        NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(
                new Person.Builder().setName("You").build())
                .setGroupConversation(false)
                .addMessage(message == null ? "" : message,
                        System.currentTimeMillis(), senderPerson);
        builder.setStyle(style)
                .setColor(0xff7c3aed)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setOnlyAlertOnce(false)
                .setShowWhen(true);
    }
}
