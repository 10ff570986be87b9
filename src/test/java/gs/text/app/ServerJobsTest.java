package gs.text.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.onesignal.OneSignal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest extends Jobs {

    @Before
    public void signedOut() {
        signOut(app);
        server.requests.clear();
    }

    private WebView openChat(Uri data, long chatId) {
        Intent intent = new Intent(Intent.ACTION_VIEW, data, app, MainActivity.class).putExtra("chat_id", chatId);
        return MainActivityTest.webView(Robolectric.buildActivity(MainActivity.class, intent).setup().get());
    }

    @Test
    public void aNotificationOpensTheChatLinkThatTheServerMinted() {
        signIn("ann-session");
        WebView member = openChat(Uri.parse("https://messenger.example/chat"), 5);
        await(() -> member.getUrl().matches("https://messenger\\.example/chat\\?t=[0-9a-f-]{36}"));

        // Not a member of chat 6: the server refuses the link and the plain chat page is loaded.
        WebView stranger = openChat(null, 6);
        await(() -> stranger.getUrl().equals("https://messenger.example/chat"));
    }

    @Test
    public void aPageLoadBindsThePushUserUntilTheCookieIsGone() {
        signIn("ann-session");
        WebView web = MainActivityTest.webView(Robolectric.buildActivity(MainActivity.class).setup().get());
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        await(() -> "7".equals(OneSignal.getUser().getExternalId()));
        assertEquals("7", boundUser(app));
        assertTrue(PushIdentity.matchesRecipient(app, 7));
        assertFalse(PushIdentity.matchesRecipient(app, 8));

        // A JWT that the push service rejects makes the app ask the server at once.
        server.requests.clear();
        OneSignal.rejectUserJwt();
        await(() -> server.requests.contains("POST /api/users/push/native-identity")
                && PushIdentity.diagnosticStatus(app).contains("Pending: false"));

        CookieManager.getInstance().removeAllCookies(null);
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        await(() -> OneSignal.getUser().getExternalId().isEmpty() && boundUser(app).isEmpty());
        assertFalse(PushIdentity.matchesRecipient(app, 7));
    }

    @Test
    public void optInsFromThePageChooseWhatTheServerTells() {
        bind(app, "ann-session");
        optIn("{\"names\":true,\"previews\":false}");

        NotificationNames.Metadata metadata = NotificationNames.fetch(app, 7, 5, 41);
        assertEquals("Ben Ode", metadata.name);
        assertEquals("You have a new message", metadata.preview);
        // Another account's push gets the generic text.
        assertEquals("New message", NotificationNames.fetch(app, 8, 5, 41).name);
    }

    @Test
    public void aSessionChangedDuringTheIdentityRequestBindsTheNewSession() {
        signIn("ann-session");
        PushIdentity.sync(app);
        await(() -> server.requests.contains("POST /api/users/push/native-identity"));
        signIn("ben-session");
        await(() -> !boundUser(app).isEmpty());
        assertEquals("8", boundUser(app));
        assertEquals("8", OneSignal.getUser().getExternalId());
    }
}
