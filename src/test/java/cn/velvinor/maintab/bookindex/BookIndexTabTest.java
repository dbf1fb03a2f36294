/*
 * Checks BookIndexTab under Robolectric against a local stub server. The launcher first shows
 * remote index pages whose sid matches the menu item. The parser's reply is saved below the local
 * web root with covers linked by relative paths, and the index item then opens the local copy.
 * Other tests feed downloadResources replies directly: every page is written, path-escaping, flag
 * 0 or non-JSON replies write nothing, and no request leaves without a network. Each test starts
 * from an empty local root and its own server.
 */
package cn.velvinor.maintab.bookindex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.velvinor.app.AppConstants;
import cn.velvinor.host.AppHost;
import cn.velvinor.host.ReaderServer;
import cn.velvinor.maintab.MainTabActivity;

import java.io.File;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookIndexTabTest {

    /**
     * The remote index base; the sid is the menu item, so item 2 gives ...sid=2&v=3.
     */
    private static final String REMOTE = "http://s.reader.example/mobile/webview/bookIndex?sid=";
    private final File root = new File(AppConstants.localWebRoot);
    private final File page = new File(root, "mobile/webview/bookIndex/recommand_index.html");
    private final File cover = new File(root, "cover/cover1.png");
    private ReaderServer server;

    @Before
    public void startServer() throws Exception {
        // Cleared before each test, so a page saved by an earlier test can't pass for one saved by
        // this test.
        deleteAll(root);
        server = new ReaderServer(new File("stubs/www"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void deleteAll(File file) {
        // Children go first because File.delete fails on a non-empty folder; a missing root gives
        // null here and is skipped.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }

    @Test
    public void launcherLoadsTheRemotePageThenItsLocalCopy() throws Exception {
        MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        // The web view is the content frame's only child, because the activity sets it as its
        // content view.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // With the local root just emptied, the index still comes from the remote address.
        assertEquals(REMOTE + "1&v=3&ref=tab_jingxuan_rank_", shadowOf(webView).getLastLoadedUrl());
        // Items 2 to 4 each load a remote page with that item as sid.
        for (int item = 2; item <= 4; item++) {
            shadowOf(activity).clickMenuItem(item);
            assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(REMOTE + item + "&v=3"));
        }

        // Waits until the parsed page and its cover have both been written; if waitFor returns
        // false, the test fails.
        assertTrue(AppHost.waitFor(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return page.exists() && cover.exists();
            }
        }));
        // The saved page links the cover three folders up, from mobile/webview/bookIndex back to
        // the root, and the next check resolves that path from the page's folder to the saved
        // cover.
        assertTrue(new String(Files.readAllBytes(page.toPath()), "UTF-8").contains("src=\"../../../cover/cover1.png\""));
        assertTrue(new File(page.getParentFile(), "../../../cover/cover1.png").exists());
        shadowOf(activity).clickMenuItem(1);
        // Now that a local copy exists, item 1 opens it instead of the remote page.
        assertEquals(AppConstants.localIndexUrl, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void everyParsedPageIsSaved() {
        // Two pages and no resources; each local path is relative to the web root.
        String reply = "{\"flag\":1,\"result\":{\"resource\":[],\"htmlData\":["
                + "{\"html\":\"<p>1</p>\",\"local\":\"mobile/webview/bookIndex/recommand_index.html\"},"
                + "{\"html\":\"<p>2</p>\",\"local\":\"mobile/webview/bookIndex/recommand_2.html\"}]}}";
        assertTrue(BookIndexTab.downloadResources(RuntimeEnvironment.getApplication(), reply));
        assertTrue(page.exists());
        assertTrue(new File(root, "mobile/webview/bookIndex/recommand_2.html").exists());
    }

    @Test
    public void badParserRepliesWriteNothing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        new BookIndexTab(context);
        // Both local paths climb out of the web root with .., so nothing may be written.
        String escaping = "{\"flag\":1,\"result\":{\"resource\":[{\"href\":\"http://static.reader.example/cover/cover1.png\","
                + "\"local\":\"../outside.png\"}],\"htmlData\":[{\"html\":\"<p>x</p>\",\"local\":\"../x.html\"}]}}";
        assertFalse(BookIndexTab.downloadResources(context, escaping));
        // A valid page path does not help when flag is 0.
        assertFalse(BookIndexTab.downloadResources(context, escaping.replace("\"flag\":1", "\"flag\":0")
                .replace("../x.html", "mobile/webview/bookIndex/recommand_index.html")));
        assertFalse(BookIndexTab.downloadResources(context, "<html>not json</html>"));
        // Gives any download started in the background time to finish before the checks that
        // nothing was written.
        Thread.sleep(500);
        // The root's parent is where the .. paths would have landed.
        assertFalse(new File(root.getParentFile(), "x.html").exists());
        assertFalse(new File(root.getParentFile(), "outside.png").exists());
        assertFalse(page.exists());
    }

    @Test
    public void noParserRequestWithoutNetwork() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Leaves the device with no active network.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // A socket on a free port is set as http.proxyPort; the test fails if anything connects
        // within 500 ms and passes on the timeout.
        try (ServerSocket proxy = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
            // Without a network, the tab still offers the remote index address.
            assertEquals(REMOTE + "1&v=3&ref=tab_jingxuan_rank_", new BookIndexTab(context).getIndexTabUrl());
            proxy.setSoTimeout(500);
            try {
                proxy.accept().close();
                throw new AssertionError("a parser request was sent");
            } catch (SocketTimeoutException expected) {
            }
        }
    }
}
