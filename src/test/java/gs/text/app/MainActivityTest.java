/*
 * Checks MainActivity on its own: the launcher start, and the page edges that leave the WebView,
 * namely links to other hosts, failed loads, file inputs and downloads. webView finds the WebView
 * among the container's children, so other test classes can reach it in subclasses that add views
 * beside it. Page callbacks are called directly on the clients that the shadow WebView captured,
 * and request builds the minimal WebResourceRequest they read.
 */
package gs.text.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    static WebView webView(MainActivity activity) {
        // android.R.id.content holds, as its first child, the container that setContentView
        // installed.
        FrameLayout content = activity.findViewById(android.R.id.content);
        ViewGroup container = (ViewGroup) content.getChildAt(0);
        // Searched rather than indexed because subclasses add their own views to the same
        // container.
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof WebView) return (WebView) container.getChildAt(i);
        }
        throw new AssertionError("no web view");
    }

    @Test
    public void launcherIntentOpensTheWebAppWithTheMessageChannel() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch intent carries no data, so the root page is loaded.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        WebView web = webView(activity);
        assertEquals("https://messenger.example/", web.getUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        // The message channel is already registered once the activity is up.
        assertNotNull(app.getSystemService(NotificationManager.class)
                .getNotificationChannel(TextgsApplication.MESSAGE_CHANNEL_ID));
    }

    @Test
    public void pageEdgesOpenTheBrowserRetryPanelChooserAndDownloads() {
        // A deep link on the app's host is loaded as given instead of the root page.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://messenger.example/settings"))).setup().get();
        WebView web = webView(activity);
        assertEquals("https://messenger.example/settings", web.getUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();

        // A link to another host leaves the app; one on the app's host stays in the web view.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://elsewhere.example/page", true)));
        // Returning true alone doesn't show that a browser was asked, so the test also checks that
        // the started intent carries the outside URL.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("https://elsewhere.example/page"), browser.getData());
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://messenger.example/chat", true)));

        // A failed sub-resource changes nothing; a failed page shows the panel, whose button reloads.
        ViewGroup container = (ViewGroup) web.getParent();
        // Passing a null error is enough because the handler reads only isForMainFrame.
        client.onReceivedError(web, request("https://messenger.example/a.png", false), null);
        assertEquals(1, container.getChildCount());
        client.onReceivedError(web, request("https://messenger.example/settings", true), null);
        View panel = container.getChildAt(1);
        // The panel's children are the title, the detail and then the retry button.
        Button retry = (Button) ((ViewGroup) panel).getChildAt(2);
        assertEquals(app.getString(R.string.retry), retry.getText().toString());
        int reloads = shadowOf(web).getReloadInvocations();
        retry.performClick();
        assertEquals(reloads + 1, shadowOf(web).getReloadInvocations());
        // After the click the panel is gone and the WebView is the container's only child again.
        assertEquals(1, container.getChildCount());

        // A file input opens a chooser.
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // The callback is never answered here, since no chooser result comes back in this test.
        ValueCallback<Uri[]> files = value -> {};
        assertTrue(chrome.onShowFileChooser(web, files, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] { "image/*" }; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            }
        }));
        // The started intent is the system chooser wrapped around the page's GET_CONTENT intent,
        // titled with the choose_file string.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(app.getString(R.string.choose_file), chooser.getStringExtra(Intent.EXTRA_TITLE));

        // A download goes to DownloadManager with the page's cookie.
        Jobs.signIn("abc");
        // Signing in first puts textgs_token=abc in the cookie jar, so the queued request must
        // carry exactly that Cookie header along with the download's URL.
        shadowOf(web).getDownloadListener().onDownloadStart("https://messenger.example/files/report.pdf",
                "agent", "attachment; filename=report.pdf", "application/pdf", 10);
        DownloadManager downloads = app.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        ShadowDownloadManager.ShadowRequest queued = shadowOf(shadowOf(downloads).getRequest(0));
        assertTrue(queued.getRequestHeaders().contains(Pair.create("Cookie", "textgs_token=abc")));
        assertEquals(Uri.parse("https://messenger.example/files/report.pdf"), queued.getUri());
    }

    /**
     * Only the URL and the main-frame flag vary; the other members return fixed values that the
     * client doesn't read.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
