/*
 * The start on this machine, where Robolectric stands in for the phone: launches MainActivity as the
 * launcher does and prints what a person would see loaded. Run by the README's start command, not by
 * the test run.
 */
package online.syvero.manor;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, MainActivityTest.launcherIntent()).setup();
        WebView web = MainActivityTest.webView(app.get());
        String url = shadowOf(web).getLastLoadedUrl();
        WebResourceResponse page = MainActivityTest.request(web, Uri.parse(url));
        System.out.println("WebView loaded " + url + ": " + page.getStatusCode() + " " + page.getReasonPhrase()
                + ", " + page.getMimeType());
        app.destroy();
    }
}
