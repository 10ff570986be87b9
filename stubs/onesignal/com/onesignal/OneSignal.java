// Stand-in for the OneSignal push SDK (no served release has the API the app calls). It keeps the
// device's user and push subscription in memory, and its host side (deliver, rejectUserJwt) does
// what Firebase and the SDK do on a phone: it hands a push to the manifest's extension and shows it.
package com.onesignal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.onesignal.notifications.IDisplayableMutableNotification;
import com.onesignal.notifications.INotificationReceivedEvent;
import com.onesignal.notifications.INotificationServiceExtension;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public final class OneSignal {
    /** The channel of pushes that the extension leaves as they came. */
    public static final String DEFAULT_CHANNEL_ID = "push_default";
    private static final AtomicInteger NOTIFICATION_IDS = new AtomicInteger(1000);
    private static Context context;
    private static User user = new User();
    private static final List<UserJwtInvalidatedListener> JWT_LISTENERS = new CopyOnWriteArrayList<>();

    private OneSignal() {}

    public interface UserJwtInvalidatedListener {
        void onUserJwtInvalidated(String externalId);
    }

    public static final class User {
        private String externalId = "";
        private String jwt;
        private final PushSubscription pushSubscription = new PushSubscription();

        public String getExternalId() { return externalId; }

        public PushSubscription getPushSubscription() { return pushSubscription; }
    }

    public static final class PushSubscription {
        private boolean optedIn;
        private String token = "";

        public boolean getOptedIn() { return optedIn; }

        public String getToken() { return token; }
    }

    public static final class Notifications {
        public void removeNotification(int id) {
            context.getSystemService(NotificationManager.class).cancel(id);
        }
    }

    /**
     * Starts the SDK for this process: the device gets an opted-in push subscription with a new
     * token, and no user or listener from an earlier start is kept.
     */
    public static void initWithContext(Context appContext, String oneSignalAppId) {
        context = appContext.getApplicationContext();
        user = new User();
        user.pushSubscription.optedIn = true;
        user.pushSubscription.token = UUID.randomUUID().toString();
        JWT_LISTENERS.clear();
    }

    public static void login(String externalId, String jwt) {
        user.externalId = externalId;
        user.jwt = jwt;
    }

    public static void updateUserJwt(String externalId, String jwt) {
        if (externalId.equals(user.externalId)) user.jwt = jwt;
    }

    public static void logout() {
        user.externalId = "";
        user.jwt = null;
    }

    public static User getUser() { return user; }

    public static Notifications getNotifications() { return new Notifications(); }

    public static void addUserJwtInvalidatedListener(UserJwtInvalidatedListener listener) {
        JWT_LISTENERS.add(listener);
    }

    /** Host side: the SDK's backend rejected the user's JWT. */
    public static void rejectUserJwt() {
        user.jwt = null;
        for (UserJwtInvalidatedListener listener : JWT_LISTENERS) listener.onUserJwtInvalidated(user.externalId);
    }

    /**
     * Host side: one push arrives on the caller's thread. The extension named in the manifest sees it
     * first; unless it called preventDefault the push is shown, with its extender applied, and a
     * group key adds a summary for the group. Returns the notification id, or 0 when held back.
     */
    public static int deliver(String title, String body, JSONObject additionalData, String groupKey)
            throws ReflectiveOperationException, PackageManager.NameNotFoundException {
        String extensionName = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("com.onesignal.NotificationServiceExtension");
        Push push = new Push(additionalData, NOTIFICATION_IDS.incrementAndGet());
        ((INotificationServiceExtension) Class.forName(extensionName).getDeclaredConstructor()
                .newInstance()).onNotificationReceived(push);
        if (push.prevented) return 0;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(
                    DEFAULT_CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, DEFAULT_CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setGroup(groupKey);
        if (push.extender != null) builder = push.extender.extend(builder);
        Notification shown = builder.build();
        manager.notify(push.id, shown);
        if (groupKey != null) {
            manager.notify(groupKey.hashCode(), new NotificationCompat.Builder(context, shown.getChannelId())
                    .setSmallIcon(context.getApplicationInfo().icon)
                    .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                    .setGroup(groupKey)
                    .setGroupSummary(true)
                    .setAutoCancel(true)
                    .build());
        }
        return push.id;
    }

    private static final class Push implements INotificationReceivedEvent, IDisplayableMutableNotification {
        private final JSONObject additionalData;
        private final int id;
        private boolean prevented;
        private NotificationCompat.Extender extender;

        Push(JSONObject additionalData, int id) {
            this.additionalData = additionalData;
            this.id = id;
        }

        @Override public Context getContext() { return context; }

        @Override public IDisplayableMutableNotification getNotification() { return this; }

        @Override public void preventDefault() { prevented = true; }

        @Override public JSONObject getAdditionalData() { return additionalData; }

        @Override public int getAndroidNotificationId() { return id; }

        @Override public void setExtender(NotificationCompat.Extender extender) { this.extender = extender; }
    }
}
