/*
 * Brings the summary notifications of one group up to date after its children change. reconcile
 * splits the group's active notifications into summaries and children, and it leaves out reply
 * acknowledgements marked with textgs_reply_completed. Children are ordered newest first. With no
 * children left, each summary is cancelled in the system manager and in OneSignal; otherwise it is
 * reposted with a count and one inbox line per child.
 */
package gs.text.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.onesignal.OneSignal;

import java.util.ArrayList;
import java.util.List;

final class NotificationGroupSummary {
    private NotificationGroupSummary() {}

    static void reconcile(Context context, String group) {
        // Only groups with these prefixes are handled, and group must be non-null because
        // startsWith is called on it directly.
        if (!group.startsWith("textgs-account-") && !group.startsWith("textgs-chat-")) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        List<StatusBarNotification> summaries = new ArrayList<>();
        List<StatusBarNotification> children = new ArrayList<>();
        for (StatusBarNotification active : manager.getActiveNotifications()) {
            Notification notification = active.getNotification();
            if (!group.equals(notification.getGroup())) continue;
            if ((notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0) summaries.add(active);
            else if (!notification.extras.containsKey("textgs_reply_completed")) children.add(active);
        }
        // Sorting by post time, descending, puts the newest conversation on the first inbox line.
        children.sort((a, b) -> Long.compare(b.getPostTime(), a.getPostTime()));
        for (StatusBarNotification summary : summaries) {
            if (children.isEmpty()) {
                manager.cancel(summary.getTag(), summary.getId());
                OneSignal.getNotifications().removeNotification(summary.getId());
                continue;
            }
            // Three children, for example, give the title "3 conversations", a number of 3 and
            // three lines, each shaped like "Title: text".
            String title = children.size() == 1 ? "1 conversation" : children.size() + " conversations";
            Notification.InboxStyle inbox = new Notification.InboxStyle().setBigContentTitle(title);
            for (StatusBarNotification child : children) {
                Bundle extras = child.getNotification().extras;
                CharSequence childTitle = extras.getCharSequence(Notification.EXTRA_TITLE, "New message");
                CharSequence childText = extras.getCharSequence(Notification.EXTRA_TEXT, "You have a new message");
                inbox.addLine(childTitle + ": " + childText);
            }
            // recoverBuilder keeps the summary's existing channel, group and other settings.
            // setOnlyAlertOnce stops the update from alerting again.
            Notification.Builder summaryNotification = Notification.Builder.recoverBuilder(context, summary.getNotification())
                    .setContentText(title)
                    .setNumber(children.size())
                    .setStyle(inbox)
                    .setOnlyAlertOnce(true);
            manager.notify(summary.getTag(), summary.getId(), summaryNotification.build());
        }
    }
}
