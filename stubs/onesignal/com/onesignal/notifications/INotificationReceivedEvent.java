// Stand-in for the OneSignal push SDK: one push handed to the service extension before display.
package com.onesignal.notifications;

import android.content.Context;

public interface INotificationReceivedEvent {
    Context getContext();

    IDisplayableMutableNotification getNotification();

    /** The push is not shown. */
    void preventDefault();
}
