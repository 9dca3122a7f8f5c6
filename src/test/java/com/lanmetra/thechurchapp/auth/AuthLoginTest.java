/*
 * Tests two sign-in paths. The first goes from the main screen to a members-only screen, leaves
 * the login it asks for unfinished, and then completes a second login by giving the login page's
 * WebViewClient a callback URL that carries an access token; it checks the members session header
 * and the feed's text. The second builds a google_sdk session from JSON whose token URL points at
 * a local HttpServer, hands it a sign-in result, and checks the code that was sent and the bearer
 * header that came back.
 */
package com.lanmetra.thechurchapp.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.gson.GsonBuilder;
import com.lanmetra.thechurchapp.AppRun;
import com.lanmetra.thechurchapp.handlers.table.ListScreens;
import com.lanmetra.util.ApplicationInstance;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * The sample's "members" browser login: the content stand-in's members-only feed asks for it,
 * a login left unfinished leaves the feed refused, and the parameters the login page returns
 * authorize the feed's requests. A Google sign-in's code is exchanged for the session's token.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthLoginTest {
    /**
     * The header value expected once the callback's access_token is stored: the token after the
     * Bearer scheme.
     */
    private static final String TOKEN = "Bearer sample-member-token";

    @Test
    public void browserLoginAuthorizesTheRefusedFeed() throws Exception {
        AppRun.serve();
        Activity main = AppRun.launch(new Intent(Intent.ACTION_MAIN));
        // the app's providers are known once its instance document is loaded
        AppRun.waitFor(() -> AppRun.shownText(main, "Welcome") != null);

        // the Connect screen's members-only row: the content stand-in refuses its feed
        ListScreens.tapRow(main, "Connect");
        // Each nextStarted call removes the intent it returns, so successive calls walk the starts
        // in order.
        Activity connect = AppRun.start(nextStarted());
        ListScreens.tapRow(connect, "Members news");
        Activity screen = AppRun.start(nextStarted());
        AppRun.waitFor(() -> AppRun.shownText(screen, "Sign in required") != null);

        // the login it asks for is left on its page: the feed stays refused
        Activity auth = AppRun.start(nextStarted());
        // The page is built through controller so the test can finish and destroy it itself, as a
        // user leaving the page would.
        ActivityController<?> page = AppRun.controller(nextStarted());
        page.get().finish();
        page.destroy();
        // The auth activity finishes when its page goes away without a callback, and the screen
        // keeps showing the refusal.
        AppRun.waitFor(auth::isFinishing);
        assertNotNull(AppRun.shownText(screen, "Sign in required"));

        // tried again, it asks again; the login page's callback authorizes the feed, which shows
        ListScreens.tap(screen, "Try again");
        // "Try again" starts the login asynchronously. peek waits for the intent without removing
        // it, leaving it for nextStarted.
        AppRun.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Activity signIn = AppRun.start(nextStarted());
        Activity loginPage = AppRun.start(nextStarted());
        WebView webView = ListScreens.views(loginPage.getWindow().getDecorView(), WebView.class).get(0);
        // The callback shares the page's base URL: a URL ending in feeds/login.html becomes one
        // ending in auth/callback.
        String callback = shadowOf(webView).getLastLoadedUrl().replace("feeds/login.html", "auth/callback");
        // Calling shouldOverrideUrlLoading directly stands for the page redirecting to the
        // callback with access_token in the query.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, callback + "?access_token=sample-member-token");
        AppRun.waitFor(signIn::isFinishing);
        // The session named members now carries the token as its first header.
        assertEquals(TOKEN, ApplicationInstance.getCurrentInstance().getAuthManager().getSession("members").getHeaders().get(0).getValue());
        AppRun.waitFor(() -> AppRun.shownText(screen, "Members only") != null);
    }

    @Test
    public void googleResultIsExchangedAtTheTokenUrl() throws Exception {
        String[] query = new String[1];
        // Bound to loopback on port 0, so the system picks a free port; the port is read back
        // below for the token URL.
        HttpServer tokens = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        tokens.createContext("/token", exchange -> {
            // The handler runs on the server's thread, and the array carries the query back to the
            // test.
            query[0] = exchange.getRequestURI().getQuery();
            respond(exchange, 200, "{\"access_token\": \"g-token\"}");
        });
        tokens.start();
        // Gson with AuthHandlerTypeAdapter.FACTORY builds the session from this JSON; the cast
        // below needs a google_sdk session to come out as a GoogleAuthHandler.
        AuthSession google = new GsonBuilder().registerTypeAdapterFactory(AuthHandlerTypeAdapter.FACTORY).create().fromJson("{\"authproviderid\": \"g\","
                + " \"auth_handler\": \"google_sdk\", \"token_url\": \"http://127.0.0.1:" + tokens.getAddress().getPort() + "/token\"}", AuthSession.class);

        // the sign-in activity's answer, as Google's sign-in hands it to AuthActivity
        GoogleSignInAccount account = GoogleSignInAccount.zab("{\"serverAuthCode\": \"xyz\", \"expirationTime\": 4102444800,"
                + " \"obfuscatedIdentifier\": \"user\", \"grantedScopes\": []}");
        ((GoogleAuthHandler) google).onActivityResult(9001, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        // The exchange finishes off the test thread, so the test waits until the session has
        // headers.
        AppRun.waitFor(() -> google.getHeaders() != null);
        // Only the account's server auth code reaches the token URL, as the query code=xyz.
        assertEquals("code=xyz", query[0]);
        assertEquals("Bearer g-token", google.getHeaders().get(0).getValue());
        // stop(0) closes the server at once, without waiting for open exchanges.
        tokens.stop(0);
    }

    private static Intent nextStarted() {
        // Reads the application's queue, where the starts in this test are found.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        // The content length is the UTF-8 byte count, not the character count, so bodies with
        // non-ASCII text are sized correctly.
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        // The body stream is already closed by try-with-resources; closing the exchange ends it
        // for this request.
        exchange.close();
    }
}
