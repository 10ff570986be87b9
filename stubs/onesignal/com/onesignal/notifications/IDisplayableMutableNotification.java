// Stand-in for the OneSignal push SDK: the push as the extension sees and changes it.
package com.onesignal.notifications;

import androidx.core.app.NotificationCompat;

import org.json.JSONObject;

public interface IDisplayableMutableNotification {
    JSONObject getAdditionalData();

    int getAndroidNotificationId();

    /** The extender gets the SDK's builder just before the push is shown. */
    void setExtender(NotificationCompat.Extender extender);
}
