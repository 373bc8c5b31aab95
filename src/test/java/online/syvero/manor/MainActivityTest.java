/*
 * Drives MainActivity under Robolectric as the launcher would start it, then checks what its
 * WebView loads, which requests its WebViewClient answers, what the storage bridge keeps and how
 * the back key is handled. launch builds a fresh, fully set-up activity from the manifest's
 * launcher intent, webView walks the view tree down to the WebView, and request feeds a hand-made
 * request straight into the app's client so its response can be read directly. Each test launches
 * its own activity, and ManorAuthTest and Start reuse these static helpers.
 */
package online.syvero.manor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.IOException;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** The intent that the launcher sends, read from the manifest. */
    static Intent launcherIntent() {
        // getLaunchIntentForPackage returns null unless the manifest gives this package a launcher
        // activity, so the package name here must match the manifest.
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("online.syvero.manor");
    }

    static MainActivity launch() {
        // setup drives the activity through create, start, resume and visible, so the WebView
        // exists and has loaded its first URL before a test looks at it.
        return Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
    }

    /** The WebView sits alone in the shell that MainActivity sets as its content. */
    static WebView webView(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Relies on the exact layout depth: the content frame's first child is the shell, and the
        // shell's first child is the WebView; any change to that nesting breaks the cast.
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** Asks the app's own WebViewClient for the response, as the WebView does for each request. */
    static WebResourceResponse request(WebView web, Uri uri) {
        // The proxy answers every method of the request with the Uri, so only getUrl returns a
        // usable value; any other request method called by the client would fail with a cast
        // error.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> uri);
        // The client read from the shadow is the one MainActivity installed, so this is the
        // response the app would hand the WebView.
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request);
    }

    @Test public void launchLoadsThePageWithBothBridges() {
        WebView web = webView(launch());
        assertEquals("https://manor.local/index.html", shadowOf(web).getLastLoadedUrl());
        // Both bridges must be registered under exactly these names, because the page script calls
        // them by name.
        assertTrue(shadowOf(web).getJavascriptInterface("SyveroStorage") instanceof MainActivity.LocalStorage);
        assertTrue(shadowOf(web).getJavascriptInterface("SyveroAuth") instanceof ManorAuth.JsBridge);
    }

    @Test public void servesThePageAndTheRewrittenFont() throws IOException {
        WebView web = webView(launch());
        WebResourceResponse page = request(web, Uri.parse("https://manor.local/index.html"));
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        assertEquals("UTF-8", page.getEncoding());
        // no-store keeps the page from being cached, so every load asks the client again.
        assertEquals("no-store", page.getResponseHeaders().get("Cache-Control"));
        // The served HTML must contain the call into the auth bridge, which ties this page to
        // ManorAuth.
        assertTrue(new String(page.getData().readAllBytes(), "UTF-8").contains("SyveroAuth.signIn()"));
        WebResourceResponse font = request(web, Uri.parse("https://manor.local/manor/fonts/Vazirmatn.woff2"));
        assertEquals(200, font.getStatusCode());
        assertEquals("font/woff2", font.getMimeType());
        // A binary font is served without an encoding, unlike the UTF-8 page.
        assertNull(font.getEncoding());
        assertTrue(font.getData().read() != -1);
    }

    @Test public void refusesEverythingElseWithAnEmpty404() throws IOException {
        // Each URL differs from a served one in a single way: another host, plain http, an
        // explicit port even though it is the https default, an escaped character, a dot-dot
        // segment, a .bin file, upper case, or a file that does not exist.
        String[] refused = {"https://other.local/index.html", "http://manor.local/index.html",
                "https://manor.local:443/index.html", "https://manor.local/a%20b.html", "https://manor.local/fonts/../index.html",
                "https://manor.local/data.bin", "https://manor.local/INDEX.HTML", "https://manor.local/missing.html"};
        WebView web = webView(launch());
        for (String url : refused) {
            WebResourceResponse response = request(web, Uri.parse(url));
            assertEquals(url, 404, response.getStatusCode());
            // The refusal still carries a readable body stream that ends at once, not a null
            // stream.
            assertEquals(url, -1, response.getData().read());
        }
    }

    @Test public void savedStateOutlivesTheActivity() {
        MainActivity.LocalStorage storage = (MainActivity.LocalStorage) shadowOf(webView(launch())).getJavascriptInterface("SyveroStorage");
        // With nothing saved yet, the state reads as the empty string, not null.
        assertEquals("", storage.getState());
        storage.saveState("{\"room\":3}");
        // This 100001-character save is not kept: the later read still returns the small JSON
        // saved before it.
        storage.saveState("x".repeat(100001));
        // A second activity reads what the first saved, so the state outlives a single activity
        // instance.
        MainActivity.LocalStorage later = (MainActivity.LocalStorage) shadowOf(webView(launch())).getJavascriptInterface("SyveroStorage");
        assertEquals("{\"room\":3}", later.getState());
        // saveRecoveryState reports through its boolean: the empty string is refused and a
        // non-empty value is stored.
        assertFalse(later.saveRecoveryState(""));
        assertTrue(later.saveRecoveryState("{\"room\":4}"));
        // The first bridge now reads what the second one wrote, so both read one shared store.
        assertEquals("{\"room\":4}", storage.getState());
    }

    @Test public void backKeyLeavesOnlyWhenThePageDoesNotTakeIt() {
        MainActivity kept = launch();
        // Back does not finish at once; it evaluates script in the page and waits for the page's
        // answer.
        kept.onBackPressed();
        // The answer "true" means the page took the back press, so the activity must keep running.
        shadowOf(webView(kept)).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(kept.isFinishing());
        // Both "false" and a null result from the page let the activity finish.
        for (String answer : new String[] {"false", null}) {
            MainActivity left = launch();
            left.onBackPressed();
            shadowOf(webView(left)).getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
            assertTrue(left.isFinishing());
        }
    }
}
