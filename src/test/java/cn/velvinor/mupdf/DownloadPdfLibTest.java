/*
 * Drives the PDF library download of downloadPdfLib end to end inside Robolectric, against a
 * ReaderServer that serves a folder of files. Each test calls start to bring up the server and
 * MainTabActivity. It then either opens the download dialog from the options menu or calls downLib
 * with a listener, and presses a dialog button. It checks the outcome through the listener's code,
 * toasts, files on disk, DownloadTasks.downloadIds, preferences and notifications. The result
 * array carries the listener's code back to the test, and setUp and stopServer remove the unpacked
 * and downloaded files so that one test's output can't satisfy the next.
 */
package cn.velvinor.mupdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import cn.velvinor.bookdownload.task.DownloadTasks;
import cn.velvinor.host.AppHost;
import cn.velvinor.host.ReaderServer;
import cn.velvinor.maintab.MainTabActivity;

import com.iyd.reader.book112043.R;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadPdfLibTest {

    /**
     * The file the library archive holds under libmupdf; it exists only once the archive has been
     * downloaded and unpacked into unzipPath.
     */
    private final File placeholder = new File(downloadPdfLib.unzipPath, "libmupdf/PLACEHOLDER.txt");
    /**
     * Where the archive lands while downloading; both tests expect it gone at the end, after a
     * successful unpack as well as after a failure.
     */
    private final File zip = new File(downloadPdfLib.libZipPath);
    /**
     * -1 means the listener has not been called yet, and finished waits for any other value; it is
     * a one-element array so that the anonymous listener can write to it.
     */
    private final int[] result = {-1};
    private final downloadPdfLib.downloadListener listener = new downloadPdfLib.downloadListener() {
        public void result(int value) {
            result[0] = value;
        }
    };
    private MainTabActivity activity;
    private ReaderServer server;

    @Before
    public void setUp() {
        // Every test starts with no unpacked library, no archive and no queued download ids, so
        // the assertions on these can only pass from the test's own run.
        placeholder.delete();
        zip.delete();
        DownloadTasks.downloadIds.clear();
    }

    private void start(File www) throws Exception {
        // The server must exist before the activity is built, because its constructor points the
        // JVM's HTTP and HTTPS proxies at itself and the activity's setup may already make
        // requests.
        server = new ReaderServer(www);
        activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        // Every test calls start, so server is set here; the placeholder is deleted again so that
        // the unpacked file doesn't outlive the test.
        server.stop();
        placeholder.delete();
    }

    private Dialog openDialog() {
        // Clicks options menu item 5, which the first test shows opens the library download
        // dialog, and returns the newest dialog.
        shadowOf(activity).clickMenuItem(5);
        return ShadowDialog.getLatestDialog();
    }

    private boolean finished() throws InterruptedException {
        // Pumps the main looper through AppHost.waitFor, at most 500 rounds of 20 ms (about ten
        // seconds), until the listener has reported, and says whether it did.
        return AppHost.waitFor(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return result[0] != -1;
            }
        });
    }

    @Test
    public void okDownloadsAndUnzipsTheLibrary() throws Exception {
        start(new File("stubs/www"));
        Dialog dialog = openDialog();
        assertEquals(activity.getString(R.string.download_pdflib_title),
                ((TextView) dialog.findViewById(R.id.pay_selection_title)).getText().toString());
        assertEquals(activity.getString(R.string.download_pdflib_content),
                ((TextView) dialog.findViewById(R.id.songxianglabel)).getText().toString());
        // The button texts are only checked to be non-empty, not against particular strings.
        assertFalse(((Button) dialog.findViewById(R.id.alert_ok_btn)).getText().toString().isEmpty());
        assertFalse(((Button) dialog.findViewById(R.id.alert_cancel_btn)).getText().toString().isEmpty());
        dialog.dismiss();

        downloadPdfLib pdfLib = new downloadPdfLib(activity);
        // downLib shows its own confirmation dialog, and clicking OK on the newest dialog starts
        // the download, which reports 1 to the listener on success.
        pdfLib.downLib(listener);
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok_btn).performClick();
        assertTrue(finished());
        assertEquals(1, result[0]);
        // The archive must have been fetched over HTTPS, since securePaths only records paths that
        // reached the TLS side through the CONNECT tunnel.
        assertTrue(server.securePaths.contains("/M00/09/B5/OkTsIVPN40Wb_70oAEuv595JkUY823/libmupdf.zip"));
        assertTrue(Files.readString(placeholder.toPath()).contains("Placeholder"));
        // After unpacking, the archive is deleted, the downloading flag is cleared and the id
        // leaves downloadIds, while the id is still kept in the readingjoy preferences under
        // pdfdownLoadId.
        assertFalse(zip.exists());
        assertEquals(activity.getString(R.string.download_pdflib_success), ShadowToast.getTextOfLatestToast());
        assertFalse(pdfLib.getPdfDownloadingFlag());
        assertTrue(DownloadTasks.downloadIds.isEmpty());
        assertTrue(activity.getSharedPreferences("readingjoy", 0).getLong("pdfdownLoadId", 0) > 0);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is expected from the whole run.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void missingLibraryAndCancelFailCleanly() throws Exception {
        // An empty folder as root makes the server answer 404 to every path, so the download fails
        // and the listener gets 0.
        start(Files.createTempDirectory("empty").toFile());
        downloadPdfLib pdfLib = new downloadPdfLib(activity);
        pdfLib.downLib(listener);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.alert_ok_btn).performClick();
        // The dialog closes at once on OK, before the download has finished.
        assertFalse(dialog.isShowing());
        assertTrue(finished());
        assertEquals(0, result[0]);
        assertEquals(activity.getString(R.string.download_pdflib_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(DownloadTasks.downloadIds.isEmpty());
        assertFalse(zip.exists());

        // Counting toasts first lets the last assertion show that cancelling adds none.
        int toasts = ShadowToast.shownToastCount();
        dialog = openDialog();
        // Cancel closes the dialog without queuing a download or showing a toast.
        dialog.findViewById(R.id.alert_cancel_btn).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(DownloadTasks.downloadIds.isEmpty());
        assertEquals(toasts, ShadowToast.shownToastCount());
    }
}
