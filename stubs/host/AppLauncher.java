/*
 * Builds MainActivity under Robolectric and replays the page-finished callback; start prints what
 * a launch shows and serves.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import tr.com.ralnolia.app.MainActivity;

/**
 * Starts the app the way Robolectric hosts it and prints what a person would see and what the
 * page would get. Run with: mvn -B test -Dtest=AppLauncher [-Dlink=ralnolia://invite/AbC-12]
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    /**
     * Builds MainActivity for the intent, waits for its background start and runs the main
     * looper, as the device would.
     */
    public static MainActivity launch(Intent intent) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        activity.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * What the renderer does once the page has loaded: the page-finished callbacks.
     */
    public static PageWebViewShadow finishPage(MainActivity activity) {
        PageWebViewShadow page = Shadow.extract(activity.webView);
        page.getWebViewClient().onPageFinished(activity.webView, page.getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    @Test
    public void start() throws Exception {
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        MainActivity activity = launch(intent);
        System.out.println("Launch link: " + (link.isEmpty() ? "none" : link));
        System.out.println("Splash title: " + ((TextView) activity.contentLayout.getChildAt(0)).getText());
        System.out.println("Splash status: " + activity.statusText.getText());
        if (activity.webView == null) {
            System.out.println("No page: the start failed.");
            return;
        }
        PageWebViewShadow page = Shadow.extract(activity.webView);
        String url = page.getLastLoadedUrl();
        System.out.println("WebView loaded: " + url);
        try (var in = new URL(url).openStream()) {
            System.out.println("Page served: " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        Object bridge = page.getJavascriptInterface("AndroidBridge");
        System.out.println("JavaScript interface AndroidBridge: " + (bridge == null ? "none" : bridge.getClass().getName()));
        finishPage(activity);
        System.out.println("Splash shown after the page finished: " + (activity.contentLayout.getVisibility() == View.VISIBLE));
        System.out.println("Scripts evaluated in the page: " + page.scripts.size());
        for (String script : page.scripts) {
            System.out.println("  " + script);
        }
    }
}
