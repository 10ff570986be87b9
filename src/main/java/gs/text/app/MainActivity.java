/*
 * Hosts the web app in one full-screen WebView inside a FrameLayout. Links on the app's host stay
 * in the WebView, file inputs go through an activity-result launcher, and downloads go to
 * DownloadManager. The launch intent's data picks the first page; if the intent also has a
 * positive chat_id and a bearer token exists, the page is replaced once ConversationLink answers.
 * Every finished page load syncs PushIdentity and captures NotificationNames before the
 * onConversationPage hooks run, so a subclass sees a page only after both. A failed main-frame
 * load lays an offline panel over everything, and the panel's retry button removes it and reloads.
 */
package gs.text.app;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

/**
 * Shows the web app in one WebView. It opens the chat that a notification names, and binds the
 * push identity and notification opt-ins after each page load.
 */
public class MainActivity extends ComponentActivity {
    /**
     * Compared exactly with Uri.getHost(), both to keep a link in the WebView and to accept a deep
     * link, so a subdomain counts as another host.
     */
    private static final String HOST = "messenger.example";
    private WebView webView;
    private View offlinePanel;
    /**
     * The WebView's pending file-input callback: set in onShowFileChooser and cleared once it has
     * been answered or the launch failed.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity starts. parseResult turns a cancelled result or missing data into null, which
     * tells the page that no file was picked.
     */
    private final ActivityResultLauncher<Intent> fileChooser = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // A result with no pending callback, such as one that arrives after a failed
                // launch cleared it, is dropped.
                if (fileCallback == null) return;
                fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(
                        result.getResultCode(), result.getData()));
                // Cleared so the same callback is never answered twice and the next file input
                // starts fresh.
                fileCallback = null;
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Runs at the start of every navigation, including the retry button's reload, so a
                // subclass can release state tied to the previous page; the conversation screen
                // closes its message port here.
                onConversationPageStarted();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Both run on every finished load, whatever its host, and always before the
                // subclass hook gets the page.
                PushIdentity.sync(MainActivity.this);
                NotificationNames.capture(MainActivity.this, view);
                onConversationPageReady(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Pages of the app stay here; links to any other host open in the browser.
                if (HOST.equals(request.getUrl().getHost())) return false;
                // Any other host, or a URL with no host at all, goes to an ACTION_VIEW intent.
                // Returning true whether or not an app handled it keeps the WebView from loading
                // the URL itself.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
                } catch (ActivityNotFoundException none) {
                    Toast.makeText(MainActivity.this, R.string.no_browser, Toast.LENGTH_SHORT).show();
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a failed main-frame load shows the panel; a failed image or script leaves
                // the page as it is.
                if (request.isForMainFrame()) showOfflinePanel(container);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                             FileChooserParams params) {
                // A new file input while one is still pending first answers the old callback with
                // null, so the earlier input is closed as cancelled instead of being left waiting.
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = callback;
                try {
                    // createChooser lets the user pick the app. Returning true tells the WebView
                    // that the callback will be answered later through the launcher.
                    fileChooser.launch(Intent.createChooser(params.createIntent(), getString(R.string.choose_file)));
                    return true;
                } catch (ActivityNotFoundException none) {
                    // No app can take the intent, so the callback is released unanswered and false
                    // is returned, which tells the WebView that this callback will not be invoked.
                    fileCallback = null;
                    Toast.makeText(MainActivity.this, R.string.no_file_app, Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
        });
        // DownloadManager fetches the file outside the WebView. The page's cookie for the URL and
        // the WebView's user agent are therefore copied onto the request so that it carries the
        // same session.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, length) -> {
            try {
                // The name comes from Content-Disposition first, then from the URL and MIME type.
                // For "attachment; filename=report.pdf" it is report.pdf, which is used both as
                // the notification title and as the file name in the public Downloads folder.
                String name = URLUtil.guessFileName(url, contentDisposition, mimeType);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                        .addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url))
                        .addRequestHeader("User-Agent", userAgent)
                        .setMimeType(mimeType)
                        .setTitle(name)
                        .setDescription(getString(R.string.downloading))
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
                getSystemService(DownloadManager.class).enqueue(request);
                Toast.makeText(this, R.string.download_started, Toast.LENGTH_SHORT).show();
            } catch (RuntimeException failure) {
                Toast.makeText(this, R.string.download_failed, Toast.LENGTH_SHORT).show();
            }
        });
        container.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Runs after the WebView is in the container and before setContentView, so a subclass can
        // add its own views above the page in the same FrameLayout.
        configureConversationControls(container, webView);
        setContentView(container);

        // Only an https link on the exact host is loaded as given; an http link, another host or
        // no data at all falls back to the root page.
        Uri data = getIntent().getData();
        webView.loadUrl(data != null && "https".equals(data.getScheme()) && HOST.equals(data.getHost())
                ? data.toString() : "https://messenger.example/");
        // A missing extra reads as 0. Zero, a negative id or the absence of a bearer token all
        // skip the lookup and keep the first page.
        long chatId = getIntent().getLongExtra("chat_id", 0L);
        String session = PushIdentity.bearerToken();
        if (chatId > 0 && session != null) {
            // runOnUiThread puts the load on the main thread, whichever thread resolve answers on.
            // The load is skipped if the activity has been destroyed in the meantime, and a null
            // link falls back to the chat page.
            ConversationLink.resolve(chatId, session, link -> runOnUiThread(() -> {
                if (!isDestroyed()) webView.loadUrl(link != null ? link : "https://messenger.example/chat");
            }));
        }
    }

    /** A panel over the page that offers to load it again. */
    private void showOfflinePanel(FrameLayout container) {
        // At most one panel exists at a time, so a second main-frame error while the panel is
        // showing does nothing.
        if (offlinePanel != null) return;
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setBackgroundResource(R.drawable.offline_panel);
        TextView title = new TextView(this);
        title.setText(R.string.connection_title);
        title.setTextSize(20);
        panel.addView(title);
        TextView detail = new TextView(this);
        detail.setText(R.string.connection_detail);
        panel.addView(detail);
        Button retry = new Button(this);
        retry.setText(R.string.retry);
        retry.setOnClickListener(button -> {
            container.removeView(panel);
            offlinePanel = null;
            // The panel is removed and the field cleared before the reload, so if the reload fails
            // too, the error handler finds offlinePanel null and shows a new panel.
            webView.reload();
        });
        panel.addView(retry);
        // Added last and at MATCH_PARENT, the panel covers the WebView and any controls a subclass
        // added.
        container.addView(panel, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        offlinePanel = panel;
    }

    /** Called once the web view is in its container; subclasses add their controls here. */
    protected void configureConversationControls(FrameLayout container, WebView view) {}

    /**
     * Called at the start of every page load, before that load's onPageFinished work.
     */
    protected void onConversationPageStarted() {}

    /**
     * Called after PushIdentity and NotificationNames have run for the finished page, with the URL
     * the WebView reported.
     */
    protected void onConversationPageReady(WebView view, String pageUrl) {}

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        // Back walks the WebView history first and only leaves the activity when no page is left
        // to go back to.
        if (webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // A ConversationLink answer that arrives after this point is dropped by its isDestroyed
        // check instead of reaching the destroyed WebView.
        webView.destroy();
        super.onDestroy();
    }
}
