package gs.text.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app in its host, Robolectric, as a phone would, and prints its main screen. It is
 * no test: `mvn test` leaves it out, and `mvn -q test -Dtest=Start` runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        WebView web = MainActivityTest.webView(activity);
        ShadowWebView page = shadowOf(web);
        page.getWebViewClient().onPageStarted(web, web.getUrl(), null);
        page.getWebViewClient().onPageFinished(web, web.getUrl());
        shadowOf(activity.getMainLooper()).idle();
        NotificationChannel channel = app.getSystemService(NotificationManager.class)
                .getNotificationChannel(TextgsApplication.MESSAGE_CHANNEL_ID);
        System.out.println("\n" + app.getString(R.string.app_name) + " started: "
                + activity.getClass().getSimpleName() + " shows a WebView on " + web.getUrl()
                + "\nNotification channel: " + channel.getId() + " (" + channel.getName()
                + ", importance " + channel.getImportance() + ")\n");
    }
}
