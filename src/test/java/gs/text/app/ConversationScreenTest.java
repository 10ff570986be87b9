/*
 * Drives ConversationBubbleActivity, started through the conversation shortcut that a delivered
 * push publishes, and checks its quick-reply bar, the chat script it injects and the message port
 * it gives to the app's pages. Before each test the session is bound and a push of chat 5 is
 * delivered, so the shortcut list is not empty and the notification id is known. load calls the
 * client's start and finish callbacks by hand on the shadow WebView to stand for a page load.
 */
package gs.text.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ShortcutManager;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebMessage;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ConversationScreenTest extends Jobs {
    private int notification;

    /** Ann is signed in, and a push of chat 5 has published its conversation shortcut. */
    @Before
    public void aPushWasShown() throws Exception {
        // Signing out first clears any binding that an earlier test left in the shared process.
        signOut(app);
        bind(app, "ann-session");
        notification = deliver(5, 7, 41);
    }

    private ConversationBubbleActivity openShortcut() {
        // The first dynamic shortcut is the one the push in aPushWasShown published; its intent
        // starts the activity.
        return Robolectric.buildActivity(ConversationBubbleActivity.class, app.getSystemService(
                ShortcutManager.class).getDynamicShortcuts().get(0).getIntent()).setup().get();
    }

    private static ShadowWebView load(WebView web, String url) {
        ShadowWebView page = shadowOf(web);
        page.getWebViewClient().onPageStarted(web, url, null);
        page.getWebViewClient().onPageFinished(web, url);
        return page;
    }

    @Test
    public void theShortcutOpensQuickReplyAndASentMessageDismissesIt() {
        ConversationBubbleActivity activity = openShortcut();
        WebView web = MainActivityTest.webView(activity);
        // The container's second child is the bar the subclass adds. The WebView's top margin
        // equals the bar's height, so the page starts below the bar.
        ViewGroup bar = (ViewGroup) ((ViewGroup) web.getParent()).getChildAt(1);
        assertEquals("Quick reply", ((TextView) bar.getChildAt(0)).getText().toString());
        assertEquals("Close ×", ((Button) bar.getChildAt(1)).getText().toString());
        assertEquals(bar.getLayoutParams().height, ((FrameLayout.LayoutParams) web.getLayoutParams()).topMargin);
        // Waits for the ConversationLink answer to replace the first page with the resolved chat
        // link.
        await(() -> web.getUrl().startsWith("https://messenger.example/chat?t="));

        ShadowWebView page = load(web, web.getUrl());
        // The script injected after the load carries the chat id taken from the push.
        assertTrue(page.getLastEvaluatedJavascript().contains("const chatId = '5';"));
        RoboWebMessagePort[] ports = page.getCreatedPorts().get(0);
        // Posting on the port's second end acts as the page; a "sent" message clears the
        // notification and finishes the activity.
        ports[1].postMessage(new WebMessage("sent"));
        assertNull(shown(notification));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onlyTheAppsPagesForTheBoundRecipientGetAPortAndCloseDismisses() {
        ConversationBubbleActivity activity = openShortcut();
        WebView web = MainActivityTest.webView(activity);
        // A page on another host gets no port.
        ShadowWebView page = load(web, "https://elsewhere.example/chat");
        assertTrue(page.getCreatedPorts().isEmpty());

        load(web, "https://messenger.example/chat");
        RoboWebMessagePort[] ports = page.getCreatedPorts().get(0);
        // Starting the next load closes the port that the previous page was given.
        page.getWebViewClient().onPageStarted(web, "https://messenger.example/other", null);
        assertTrue(ports[0].isClosed());

        ((ViewGroup) ((ViewGroup) web.getParent()).getChildAt(1)).getChildAt(1).performClick();
        assertNull(shown(notification));
        assertTrue(activity.isFinishing());

        // With the cookies removed, the newly opened activity has no session, so even the app's
        // own page gets no port.
        CookieManager.getInstance().removeAllCookies(null);
        WebView signedOut = MainActivityTest.webView(openShortcut());
        assertTrue(load(signedOut, "https://messenger.example/chat").getCreatedPorts().isEmpty());
    }
}
