/*
 * Signs the user in through the browser. login runs on one worker thread and does these steps in
 * order: it binds a loopback ServerSocket on port 37651, opens the authorization URL through an
 * ACTION_VIEW intent, reads the single redirect request, answers it with a short page, exchanges
 * the code for an access token, then fetches the profile. csrfState and verifier live for one
 * attempt only. Status changes are pushed to the page through window.syveroAuthUpdate, and the page
 * can also poll JsBridge. logout and shutdown close the listener, which makes a pending accept
 * throw.
 */
package online.syvero.manor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Signs in through an OAuth authorization-code flow with PKCE, receiving the redirect on a loopback socket. */
public final class ManorAuth {
    private static final String ISSUER = System.getProperty("manor.issuer", "https://id.identity.example");
    private static final String CLIENT = "YOUR_CLIENT_ID";
    /**
     * Must match the port bound and the /callback path checked in login. It is sent unchanged in
     * both the authorize request and the token request.
     */
    private static final String REDIRECT = "http://127.0.0.1:37651/callback";
    private final Activity activity;
    private final WebView web;
    private final SecureRandom random = new SecureRandom();
    /**
     * One worker thread runs login attempts one after another. Other threads touch the listener
     * only through the synchronized closeListener.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private ServerSocket listener;
    private String csrfState;
    private String verifier;
    /**
     * Volatile because the worker writes it while the UI and bridge threads read it. Values used:
     * disconnected, connecting, connected, authorization_rejected, browser_error, error.
     */
    private volatile String authStatus = "disconnected";
    private volatile String displayName;
    private volatile String subject;

    public ManorAuth(Activity activity, WebView web) {
        this.activity = activity;
        this.web = web;
    }

    private static String encodeParam(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    /**
     * 32 random bytes encode to 43 URL-safe characters without padding, the minimum PKCE length
     * for a verifier. The same generator also supplies the state value.
     */
    private String nonce() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Builds the S256 challenge: unpadded base64url of the SHA-256 of the verifier's ASCII bytes.
     * The issuer recomputes it from code_verifier at the token step.
     */
    private static String challenge(String verifier) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(verifier.getBytes(StandardCharsets.US_ASCII));
        return Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * The payload is quoted with JSONObject.quote, so the page function gets a JSON string it must
     * parse, not an object. The call does nothing when syveroAuthUpdate is undefined. It is posted
     * to the UI thread because WebView calls belong there.
     */
    private void notifyUi() {
        try {
            JSONObject state = new JSONObject();
            state.put("status", authStatus);
            state.put("name", displayName == null ? "" : displayName);
            String payload = state.toString();
            activity.runOnUiThread(() -> web.evaluateJavascript("window.syveroAuthUpdate&&window.syveroAuthUpdate("
                    + JSONObject.quote(payload) + ")", null));
        } catch (Exception ignored) {
            // Updating the page is best effort.
        }
    }

    private void status(String value) {
        authStatus = value;
        notifyUi();
    }

    public void login() {
        executor.execute(() -> {
            if ("connecting".equals(authStatus)) return;
            try {
                // Drops a listener left by an earlier attempt before binding the same port again.
                closeListener();
                csrfState = nonce();
                verifier = nonce();
                listener = new ServerSocket(37651, 1, InetAddress.getByName("127.0.0.1"));
                listener.setSoTimeout(120000);
                String url = ISSUER + "/oauth/authorize?response_type=code"
                        + "&client_id=" + encodeParam(CLIENT)
                        + "&redirect_uri=" + encodeParam(REDIRECT)
                        + "&scope=" + encodeParam("openid profile email")
                        + "&state=" + encodeParam(csrfState)
                        + "&code_challenge=" + encodeParam(challenge(verifier))
                        + "&code_challenge_method=S256";
                // Set before the browser opens, so the page shows connecting while accept blocks.
                status("connecting");
                // startActivity runs on the UI thread. If no app can handle the intent, closing
                // the listener also makes the worker's accept throw, and its catch then reports
                // error.
                activity.runOnUiThread(() -> {
                    Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    browse.addCategory(Intent.CATEGORY_BROWSABLE);
                    try {
                        activity.startActivity(browse);
                    } catch (Exception unavailable) {
                        status("browser_error");
                        closeListener();
                    }
                });
                Socket connection = listener.accept();
                connection.setSoTimeout(10000);
                InputStream input = connection.getInputStream();
                byte[] buffer = new byte[8192];
                // Only the request line from the first read is used. Example: for 'GET
                // /callback?code=abc&state=XYZ HTTP/1.1', targetUrl is
                // '/callback?code=abc&state=XYZ'.
                int read = input.read(buffer);
                String firstLine = read > 0 ? new String(buffer, 0, read, StandardCharsets.US_ASCII).split("\r?\n")[0] : "";
                String targetUrl = firstLine.startsWith("GET ") ? firstLine.split(" ")[1] : "";
                // Prefixing the loopback origin turns the request target into a full URI, so
                // getQueryParameter can decode its query.
                Uri callback = Uri.parse("http://127.0.0.1" + targetUrl);
                // A code counts only when the path is /callback and state equals this attempt's
                // csrfState. Otherwise code stays null and the rejection page is sent, including
                // when a redirect carries no code.
                String code = targetUrl.startsWith("/callback?") && csrfState.equals(callback.getQueryParameter("state"))
                        ? callback.getQueryParameter("code") : null;
                // The browser tab always gets a 200 page; only the wording depends on whether a
                // code was accepted.
                String page = "<!doctype html><html lang='fa' dir='rtl'><meta charset='utf-8'>" +
                        "<body style='font-family:sans-serif;text-align:center;padding:30px'>" +
                        (code != null ? "<h2>ورود وزین انجام شد</h2><p>به بازی عمارت وزین برگردید.</p>"
                                : "<h2>ورود تایید نشد</h2><p>به بازی بازگردید و دوباره تلاش کنید.</p>") +
                        "</body></html>";
                byte[] body = page.getBytes(StandardCharsets.UTF_8);
                // Content-Length and Connection: close let the browser finish reading the response
                // before the socket is closed.
                String header = "HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\n" +
                        "Cache-Control: no-store\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
                OutputStream output = connection.getOutputStream();
                output.write(header.getBytes(StandardCharsets.US_ASCII));
                output.write(body);
                output.flush();
                connection.close();
                // The listener closes after this one request, so later connections to the port are
                // refused.
                closeListener();
                if (code == null) {
                    status("authorization_rejected");
                    return;
                }
                // From here on, any failure goes to the catch and becomes error. That includes a
                // non-200 reply, a missing access_token and a missing sub.
                JSONObject token = exchange(code);
                String accessToken = token.optString("access_token", "");
                if (accessToken.isEmpty()) throw new IllegalStateException("Missing access token");
                JSONObject claims = fetchProfile(accessToken);
                String resolvedSubject = claims.optString("sub", "");
                if (resolvedSubject.isEmpty()) throw new IllegalStateException("Missing subject");
                // Checked and stored under the lock that logout takes, so a logout that came during
                // the exchange keeps disconnected and is not undone here.
                synchronized (this) {
                    if ("disconnected".equals(authStatus)) return;
                    subject = resolvedSubject;
                    // Uses preferred_username when name is absent, and the literal Syvero ID when
                    // both are absent.
                    displayName = claims.optString("name", claims.optString("preferred_username", "Syvero ID"));
                    status("connected");
                }
            } catch (Exception unavailable) {
                // A logout during the attempt has already set disconnected. That status is kept
                // rather than being overwritten with error, under the same lock as the store above.
                synchronized (this) {
                    if (!"disconnected".equals(authStatus)) status("error");
                }
                closeListener();
            } finally {
                // Cleared on every exit so a finished attempt leaves no secrets behind. exchange
                // has already read verifier by this point.
                verifier = null;
                csrfState = null;
            }
        });
    }

    /**
     * Posts the code and PKCE verifier as a form body. Redirects are not followed, so a 3xx reply
     * fails like any other non-200 code. A 200 body must parse as JSON.
     */
    private JSONObject exchange(String code) throws Exception {
        String form = "grant_type=authorization_code&code=" + encodeParam(code)
                + "&redirect_uri=" + encodeParam(REDIRECT)
                + "&client_id=" + encodeParam(CLIENT)
                + "&code_verifier=" + encodeParam(verifier);
        HttpURLConnection connection = (HttpURLConnection) new URL(ISSUER + "/oauth/token").openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(12000);
        connection.setDoOutput(true);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try {
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
            if (connection.getResponseCode() != 200) {
                throw new IllegalStateException("Token exchange rejected: " + connection.getResponseCode());
            }
            return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Sends a GET to the userinfo endpoint with the access token as a bearer header. The JSON
     * reply supplies sub and the display name.
     */
    private JSONObject fetchProfile(String accessToken) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(ISSUER + "/oauth/userinfo").openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(12000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Authorization", "Bearer " + accessToken);
        try {
            if (connection.getResponseCode() != 200) throw new IllegalStateException("Profile request rejected");
            return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Runs on the caller's thread rather than the executor, so it can close the listener while
     * login is blocked in accept. The token itself is never stored, so only these fields are
     * cleared.
     */
    public synchronized void logout() {
        closeListener();
        subject = null;
        displayName = null;
        authStatus = "disconnected";
        notifyUi();
    }

    /**
     * Synchronized because the worker, the UI thread and the bridge threads all call it. Once
     * listener is null, repeated calls do nothing.
     */
    private synchronized void closeListener() {
        try {
            if (listener != null) listener.close();
        } catch (Exception ignored) {
            // Closing also unblocks a pending accept; failures here are irrelevant.
        }
        listener = null;
    }

    /**
     * shutdownNow interrupts the worker, but interruption does not end a blocking
     * ServerSocket.accept. That is why the listener is closed first.
     */
    public void shutdown() {
        closeListener();
        executor.shutdownNow();
    }

    /**
     * Unlike the pushed payload, status also includes sub, returned as a JSON string for the page
     * to parse. signIn returns at once; its outcome arrives later through syveroAuthUpdate.
     */
    public final class JsBridge {
        @JavascriptInterface public String status() {
            try {
                JSONObject state = new JSONObject();
                state.put("status", authStatus);
                state.put("name", displayName == null ? "" : displayName);
                state.put("sub", subject != null ? subject : "");
                return state.toString();
            } catch (Exception unavailable) {
                // Fixed reply used if building the JSON throws.
                return "{\"status\":\"error\"}";
            }
        }

        @JavascriptInterface public void signIn() {
            login();
        }

        @JavascriptInterface public void signOut() {
            logout();
        }
    }
}
