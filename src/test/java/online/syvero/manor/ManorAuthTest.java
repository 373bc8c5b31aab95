/*
 * Plays a full sign-in against an IdentityStandIn server: the test presses sign-in through the
 * SyveroAuth bridge, catches the browser intent the app starts, steps through its redirects with
 * HttpURLConnection, and waits for the status the app pushes into the page by script. Results
 * arrive asynchronously, so every helper polls against a deadline and idles the main looper on
 * each turn to let posted work run. Each test owns one activity, set up before it runs and
 * destroyed afterwards unless the test already destroyed it.
 */
package online.syvero.manor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The test plays the page through the SyveroAuth bridge and the browser through the intent that the app starts. */
@RunWith(RobolectricTestRunner.class)
public class ManorAuthTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own controller and
     * activity.
     */
    private final ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, MainActivityTest.launcherIntent());
    private WebView web;
    private ManorAuth.JsBridge auth;

    @Before public void launch() {
        web = MainActivityTest.webView(app.setup().get());
        auth = (ManorAuth.JsBridge) shadowOf(web).getJavascriptInterface("SyveroAuth");
    }

    @After public void close() {
        // Skips the destroy when a test such as closingStopsTheListenerAndDestroysTheWebView has
        // already destroyed the activity.
        if (!app.get().isDestroyed()) app.destroy();
    }

    /** Presses sign-in and waits for the browser that the app opens; returns the URL it opens. */
    private String signIn() throws Exception {
        auth.signIn();
        // Polls for up to ten seconds; getNextStartedActivity consumes the intent, so each call to
        // signIn sees only the browser opened after its own press.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent browse = shadowOf(app.get()).getNextStartedActivity();
            if (browse != null) return browse.getDataString();
        }
        throw new AssertionError("no browser was opened");
    }

    /** One GET as the browser makes it: the Location of a redirect, else the status code. */
    private static String browse(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the test steps by hand: browsing the authorize URL
        // returns the redirect to the app's callback, and browsing that delivers the code.
        connection.setInstanceFollowRedirects(false);
        try {
            int code = connection.getResponseCode();
            // A 302 yields its Location and any other status yields the code as text, which is why
            // a delivered callback is checked against "200".
            return code == 302 ? connection.getHeaderField("Location") : String.valueOf(code);
        } finally {
            connection.disconnect();
        }
    }

    /** Waits until the page has been told the given status; returns that payload as the page parses it. */
    private JSONObject pushed(String status) throws Exception {
        JSONObject payload = null;
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(web).getLastEvaluatedJavascript();
            if (script == null) continue;
            // Expects the script to end in syveroAuthUpdate( followed by a quoted JSON string and
            // a closing parenthesis; 17 is the length of that prefix, and the final character
            // dropped is the parenthesis. JSONTokener unquotes the literal, and the inner text is
            // then parsed as the payload.
            String quoted = script.substring(script.lastIndexOf("syveroAuthUpdate(") + 17, script.length() - 1);
            payload = new JSONObject((String) new JSONTokener(quoted).nextValue());
            // Earlier statuses are skipped; on timeout the last payload seen goes into the failure
            // message.
            if (payload.getString("status").equals(status)) return payload;
        }
        throw new AssertionError("last pushed: " + payload);
    }

    /** The socket goes once the worker leaves its accept, a moment after the listener is closed. */
    private static void assertPortFree() throws Exception {
        for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(10)) {
            try {
                // Binding the callback port, which the app's listener uses, succeeds only once the
                // listener has let it go; a BindException means it is still held.
                new ServerSocket(37651, 1, InetAddress.getByName("127.0.0.1")).close();
                return;
            } catch (BindException taken) {
                // After five seconds the last BindException is rethrown as the failure.
                if (System.currentTimeMillis() > end) throw taken;
            }
        }
    }

    @Test public void signInEndsConnectedWithEachAccountsName() throws Exception {
        // The three accounts have a display name, only a preferred username, and neither; names
        // holds the name expected for each, so the last case expects a fixed fallback label.
        String[][] accounts = {{"s-1", "Shirin", "shirin"}, {"s-2", null, "arash"}, {"s-3", null, null}};
        String[] names = {"Shirin", "arash", "Syvero ID"};
        for (int i = 0; i < accounts.length; i++) {
            // A new issuer for each account, closed by try-with-resources before the next one
            // binds the same address.
            try (IdentityStandIn issuer = new IdentityStandIn(accounts[i][0], accounts[i][1], accounts[i][2])) {
                // The first browse turns the authorize URL into the callback redirect carrying
                // code and state; the second delivers it to the app, whose callback page answers
                // 200.
                assertEquals("200", browse(browse(signIn())));
                assertEquals(names[i], pushed("connected").getString("name"));
                JSONObject status = new JSONObject(auth.status());
                assertEquals("connected", status.getString("status"));
                assertEquals(names[i], status.getString("name"));
                assertEquals(accounts[i][0], status.getString("sub"));
            }
        }
    }

    @Test public void refusedCallbackOrBrowserEndsTheAttempt() throws Exception {
        try (IdentityStandIn issuer = new IdentityStandIn("s-1", "Shirin", null)) {
            // Replacing everything after state= sends a state the app never issued, which must end
            // the attempt as authorization_rejected.
            browse(browse(signIn()).replaceAll("state=.*", "state=other"));
            pushed("authorization_rejected");
            // The state matches, but the issuer finds no such code and refuses the token exchange,
            // so the attempt ends in error.
            browse(browse(signIn()).replaceAll("code=[^&]*", "code=forged"));
            pushed("error");
            // The last attempt ends in error too; signing out first sets it apart from the one before.
            auth.signOut();
            // With activity checking on, starting an activity that nothing can handle throws, so
            // this sign-in cannot open a browser.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
            auth.signIn();
            pushed("error");
            assertEquals("error", new JSONObject(auth.status()).getString("status"));
        }
    }

    @Test public void signOutEndsAWaitingExchangingOrFinishedSignIn() throws Exception {
        try (IdentityStandIn issuer = new IdentityStandIn("s-1", "Shirin", null)) {
            // Signing out while the app still waits for the browser must end the attempt and
            // release the callback port.
            signIn();
            auth.signOut();
            pushed("disconnected");
            assertPortFree();
            // A fresh sign-in on the same port succeeds after that sign-out.
            browse(browse(signIn()));
            pushed("connected");
            auth.signOut();
            // Signing out after a finished sign-in clears the name and the sub, both in the pushed
            // payload and in status.
            assertEquals("", pushed("disconnected").getString("name"));
            JSONObject status = new JSONObject(auth.status());
            assertEquals("disconnected", status.getString("status"));
            assertEquals("", status.getString("name"));
            assertEquals("", status.getString("sub"));
        }
        // This issuer is signed out from while the app waits for each of its replies.
        HttpServer issuer = HttpServer.create(new InetSocketAddress("127.0.0.1", 37652), 0);
        // The handler signs out while the app is waiting for this reply, and the reply still
        // carries a token and a sub, so the test can show they are ignored.
        issuer.createContext("/oauth", exchange -> {
            auth.signOut();
            byte[] reply = "{\"access_token\":\"t\",\"sub\":\"s-1\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        issuer.start();
        try {
            // Builds the callback by hand with the live attempt's state, so the app goes on to the
            // exchange with this server.
            browse("http://127.0.0.1:37651/callback?code=c&state=" + Uri.parse(signIn()).getQueryParameter("state"));
            // The next attempt starts only after this one has ended.
            signIn();
            // The empty sub shows that the reply which arrived after sign-out did not sign the
            // account in.
            assertEquals("", new JSONObject(auth.status()).getString("sub"));
        } finally {
            // Stopping the server in finally frees its port even when an assertion fails.
            issuer.stop(0);
        }
    }

    @Test public void closingStopsTheListenerAndDestroysTheWebView() throws Exception {
        // The attempt stays open, waiting for a callback that never comes, so the listener is
        // still bound when the activity is destroyed.
        signIn();
        app.destroy();
        // Destroying the activity must release the callback port and destroy the WebView.
        assertPortFree();
        assertTrue(shadowOf(web).wasDestroyCalled());
    }
}
