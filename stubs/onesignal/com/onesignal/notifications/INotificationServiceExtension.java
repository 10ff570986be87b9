// Stand-in for the OneSignal push SDK (no served release has the API the app calls): the hook
// that the manifest's com.onesignal.NotificationServiceExtension meta-data names.
package com.onesignal.notifications;

public interface INotificationServiceExtension {
    void onNotificationReceived(INotificationReceivedEvent event);
}
