/*
 * The start: runs the app in its host, Robolectric, with the servers' stand-in answering. It
 * starts the launcher activity, prints the URL and text of the page its web view loaded, waits
 * for the local copy of that page and prints what the rank page loads after that.
 * Run it with: mvn -q test -Dtest=AppHost
 */
package cn.velvinor.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.velvinor.app.AppConstants;
import cn.velvinor.maintab.MainTabActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        ReaderServer server = new ReaderServer(new File("stubs/www"));
        try {
            MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();
            WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            print(shadowOf(webView).getLastLoadedUrl());
            final File page = new File(AppConstants.localWebRoot + "mobile/webview/bookIndex/recommand_index.html");
            boolean copied = waitFor(new BooleanSupplier() {
                public boolean getAsBoolean() {
                    return page.exists() && new File(AppConstants.localWebRoot + "cover/cover1.png").exists();
                }
            });
            System.out.println(copied ? "local copy written under " + AppConstants.localWebRoot : "no local copy");
            shadowOf(activity).clickMenuItem(1);
            print(shadowOf(webView).getLastLoadedUrl());
        } finally {
            server.stop();
        }
    }

    private static void print(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            System.out.println("web view loaded " + url + "\n" + new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Runs the main looper's work until the condition holds, for at most ten seconds.
     */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }
}
