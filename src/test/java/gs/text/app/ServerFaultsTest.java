package gs.text.app;

import static gs.text.app.Jobs.await;
import static gs.text.app.Jobs.boundUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app against a messenger.example that answers with the status and body each test sets. */
@RunWith(RobolectricTestRunner.class)
public class ServerFaultsTest {
    static final Map<String, String[]> ANSWERS = new ConcurrentHashMap<>();
    static HttpsServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        server = HttpsServer.create(new InetSocketAddress(443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> {
            String[] answer = ANSWERS.getOrDefault(exchange.getRequestURI().getPath(), new String[] {"500", ""});
            byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Location", "https://messenger.example/elsewhere");
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length == 0 ? -1 : body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void signedOut() {
        ANSWERS.clear();
        Jobs.signOut(app);
    }

    @Test
    public void redirectsAndBodiesOver8KiBAreRefused() {
        ANSWERS.put("/api/users/push/native-identity", new String[] {"302", ""});
        // Followed, the redirect would bind an account.
        ANSWERS.put("/elsewhere", new String[] {"200", "{\"success\":true,\"external_id\":\"7\",\"token\":\"jwt\"}"});
        Jobs.signIn("ann-session");
        PushIdentity.sync(app);
        await(() -> PushIdentity.diagnosticStatus(app).contains("Identity request: HTTP 302\nPending: false"));
        assertEquals("", boundUser(app));

        String link = "{\"status\":true,\"data\":{\"token\":\"abc\"}}";
        ANSWERS.put("/api/chat/deep-link", new String[] {"200", link + " ".repeat(8_193 - link.length())});
        WebView web = MainActivityTest.webView(Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("chat_id", 5L)).setup().get());
        await(() -> web.getUrl().equals("https://messenger.example/chat"));
    }

    @Test
    public void aFailingMetadataRequestFallsBackToTheGenericText() {
        ANSWERS.put("/api/users/push/native-identity",
                new String[] {"200", "{\"success\":true,\"external_id\":\"7\",\"token\":\"jwt\"}"});
        Jobs.bind(app, "ann-session");
        Jobs.optIn("{\"names\":true,\"previews\":true}");

        NotificationNames.Metadata metadata = NotificationNames.fetch(app, 7, 5, 41);
        assertEquals("New message", metadata.name);
        assertEquals("You have a new message", metadata.preview);
        assertTrue(PushIdentity.matchesRecipient(app, 7));
    }
}
