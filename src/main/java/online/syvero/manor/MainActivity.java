/*
 * Hosts the app's page in one WebView and answers every request it intercepts from bundled assets
 * under a fixed https host. onCreate sets up the WebView, attaches two JavaScript bridges (saved
 * game state in SharedPreferences, and sign-in through ManorAuth), then loads index.html. Each
 * request then goes through serveAsset, which returns an asset stream for an allowed path and
 * extension, or an empty 404. The back key is offered to the page first, and onDestroy stops the
 * auth worker before the WebView is destroyed.
 */
package online.syvero.manor;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;

public final class MainActivity extends Activity {
    /**
     * serveAsset accepts only this host. Any other host, any other scheme, or an explicit port
     * gets the 404.
     */
    private static final String ASSET_HOST = "manor.local";
    /**
     * The page asks for the font under this path. serveAsset rewrites it to fonts/Vazirmatn.woff2
     * before validating the path.
     */
    private static final String FONT_URL_PATH = "/manor/fonts/Vazirmatn.woff2";
    private WebView browser;
    /**
     * Kept so onDestroy can close the sign-in listener socket and stop its worker thread.
     */
    private ManorAuth auth;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // One color is used for both bars, the WebView and the shell, so the inset padding never
        // shows a different color.
        getWindow().setStatusBarColor(Color.rgb(6, 43, 57));
        getWindow().setNavigationBarColor(Color.rgb(6, 43, 57));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        browser = new WebView(this);
        browser.setBackgroundColor(Color.rgb(6, 43, 57));
        WebSettings settings = browser.getSettings();
        // The page needs JavaScript and DOM storage. File and content access stay off because all
        // content comes through serveAsset, and mixed content is refused because the page origin
        // is https.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Exposed to page scripts as window.SyveroStorage. Its methods run on a WebView background
        // thread, not the UI thread.
        browser.addJavascriptInterface(new LocalStorage(), "SyveroStorage");
        auth = new ManorAuth(this, browser);
        // JsBridge is an inner class of ManorAuth, so it is built from the auth instance. The page
        // reaches signIn, signOut and status through window.SyveroAuth.
        browser.addJavascriptInterface(auth.new JsBridge(), "SyveroAuth");
        browser.setWebChromeClient(new WebChromeClient());
        browser.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // A response comes back for every request, with a 404 for anything not local, so
                // the WebView never fetches content itself.
                return serveAsset(request.getUrl());
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Blocks every navigation away from the loaded page.
                return true;
            }
        });
        FrameLayout shell = new FrameLayout(this);
        shell.setBackgroundColor(Color.rgb(6, 43, 57));
        shell.addView(browser, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // Pads the shell by the system bar heights so the page sits between the status and
        // navigation bars. WindowInsets.Type exists from API 30; older releases use the older
        // getters.
        shell.setOnApplyWindowInsetsListener((view, insets) -> {
            int top, bottom;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
                top = bars.top;
                bottom = bars.bottom;
            } else {
                top = insets.getSystemWindowInsetTop();
                bottom = insets.getSystemWindowInsetBottom();
            }
            shell.setPadding(0, top, 0, bottom);
            return insets;
        });
        setContentView(shell);
        // This URL carries no port, which matches serveAsset's check that getPort is -1.
        browser.loadUrl("https://" + ASSET_HOST + "/index.html");
    }

    /**
     * Rules for serving a request: https on ASSET_HOST with no port; a path made only of letters,
     * digits, dot, underscore, slash and hyphen, with no '..'; and an extension known to
     * assetType. Example: /index.html opens asset index.html as text/html with UTF-8. Both /a
     * b.png (fails the pattern) and /data.bin (no type) get the 404.
     */
    private WebResourceResponse serveAsset(Uri uri) {
        if (!"https".equals(uri.getScheme()) || !ASSET_HOST.equals(uri.getHost()) || uri.getPort() != -1) {
            return missingAsset();
        }
        String path = uri.getPath();
        if (FONT_URL_PATH.equals(path)) path = "/fonts/Vazirmatn.woff2";
        if (path == null || !path.matches("/[A-Za-z0-9._/-]+") || path.contains("..")) return missingAsset();
        String assetPath = path.substring(1);
        String mime = assetType(assetPath);
        if (mime == null) return missingAsset();
        try {
            // Only text types and JSON get a charset; binary types pass a null encoding.
            String encoding = mime.startsWith("text/") || mime.equals("application/json") ? "UTF-8" : null;
            // no-store makes each load read the asset again instead of a cached copy.
            Map<String, String> headers = Collections.singletonMap("Cache-Control", "no-store");
            return new WebResourceResponse(mime, encoding, 200, "OK", headers, getAssets().open(assetPath));
        } catch (IOException unavailable) {
            return missingAsset();
        }
    }

    /**
     * Maps the text from the last dot onward to a MIME type. Matching is case-sensitive, so .PNG
     * is not served. A path with no dot or an unlisted extension returns null, which serveAsset
     * turns into a 404.
     */
    private static String assetType(String path) {
        int dot = path.lastIndexOf('.');
        if (dot == -1) return null;
        switch (path.substring(dot)) {
            case ".html": return "text/html";
            case ".js": return "text/javascript";
            case ".css": return "text/css";
            case ".json": return "application/json";
            case ".svg": return "image/svg+xml";
            case ".png": return "image/png";
            case ".webp": return "image/webp";
            case ".woff2": return "font/woff2";
            case ".txt": return "text/plain";
            default: return null;
        }
    }

    /**
     * An empty 404 is returned instead of null, which would let the WebView load the URL itself.
     */
    private static WebResourceResponse missingAsset() {
        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
                Collections.singletonMap("Cache-Control", "no-store"),
                new ByteArrayInputStream(new byte[0]));
    }

    /** Lets the web layer handle the back press first; falls back to the default behaviour otherwise. */
    @Override public void onBackPressed() {
        if (browser == null) {
            super.onBackPressed();
            return;
        }
        // The script returns false when window.syveroBack is absent. evaluateJavascript reports the
        // result as JSON text, so only the string true keeps the activity here. Anything else,
        // including null, passes the press on.
        browser.evaluateJavascript("(function(){return window.syveroBack ? !!window.syveroBack() : false})()",
                result -> { if (!"true".equals(result)) super.onBackPressed(); });
    }

    @Override protected void onDestroy() {
        // Closes the auth listener and stops its worker before the WebView goes. browser is then
        // set to null so a late back press takes the default path.
        if (auth != null) auth.shutdown();
        if (browser != null) {
            browser.destroy();
            browser = null;
        }
        super.onDestroy();
    }

    /**
     * Both save methods write the key 'state' in preferences file manor_save_v1. getState reads
     * that key back and returns an empty string when nothing has been saved.
     */
    public final class LocalStorage {
        @JavascriptInterface public String getState() {
            return getSharedPreferences("manor_save_v1", MODE_PRIVATE).getString("state", "");
        }

        @JavascriptInterface public void saveState(String state) {
            // Null, or text longer than 100000 characters, is dropped without notice. apply writes
            // in the background and tells the page nothing.
            if (state != null && state.length() <= 100000) {
                getSharedPreferences("manor_save_v1", MODE_PRIVATE).edit().putString("state", state).apply();
            }
        }

        /** Synchronously persists the recovery snapshot. */
        @JavascriptInterface public boolean saveRecoveryState(String state) {
            // Unlike saveState, this also rejects empty text and uses commit. The page therefore
            // gets false for rejected input or a failed write.
            return state != null && !state.isEmpty() && state.length() <= 100000
                    && getSharedPreferences("manor_save_v1", MODE_PRIVATE).edit()
                    .putString("state", state).commit();
        }
    }
}
