/*
 * At process start, creates the message channel. When the push app id is well-formed, it also
 * starts the push SDK and sends JWT invalidation events to PushIdentity.refresh, which forces a
 * new identity request.
 */
package gs.text.app;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.onesignal.OneSignal;

public final class TextgsApplication extends Application {
    public static final String MESSAGE_CHANNEL_ID = "textgs_messages_v2";

    @Override
    public void onCreate() {
        super.onCreate();
        createMessageChannel();
        if (PushIdentity.isConfigured()) {
            OneSignal.initWithContext(this, BuildConfig.ONESIGNAL_APP_ID);
            OneSignal.addUserJwtInvalidatedListener(event -> PushIdentity.refresh(this));
        }
    }

    private void createMessageChannel() {
        // Channels exist only on API 26+; on older devices the extension's per-notification
        // priority applies instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel(
                MESSAGE_CHANNEL_ID, "Messages", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("New Text.gs messages and quick replies");
        channel.enableVibration(true);
        manager.createNotificationChannel(channel);
    }
}
