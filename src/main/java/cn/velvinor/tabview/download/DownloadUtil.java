/*
 * Holds one request's settings between calls. url must come first, because it clears the
 * destination and notification flag and destinationDir reads the url. The destination and
 * notification calls then adjust the request, and start hands the current settings to
 * DownloadTaskManager.enqueue.
 */
package cn.velvinor.tabview.download;

import android.net.Uri;

import com.readingjoy.downloadmanager.core.DownloadTaskManager;

import java.io.File;

/**
 * Builds download requests for the download manager; url(...) starts a new request.
 */
public class DownloadUtil {

    private final DownloadTaskManager manager;
    private String url;
    private String destination;
    private boolean showInNotification;

    public DownloadUtil(DownloadTaskManager manager) {
        this.manager = manager;
    }

    public DownloadUtil url(String url) {
        this.url = url;
        // Cleared so a destination or notification choice from the previous request can't leak
        // into this one.
        destination = null;
        showInNotification = false;
        return this;
    }

    public DownloadUtil destinationPath(String path) {
        destination = path;
        return this;
    }

    /**
     * The file keeps the URL's last segment as its name.
     */
    public DownloadUtil destinationDir(String dir) {
        // For example, a url ending in /a/b.zip with dir /sdcard/x gives /sdcard/x/b.zip.
        destination = new File(dir, Uri.parse(url).getLastPathSegment()).getPath();
        return this;
    }

    public DownloadUtil showInNotification(boolean show) {
        showInNotification = show;
        return this;
    }

    /**
     * Starts the download and returns its task id; with track the manager reports the task to its
     * listeners until stopTracking.
     */
    public long start(String tag, boolean track) {
        // Nothing is reset here, so calling start again enqueues the same settings again.
        return manager.enqueue(url, destination, showInNotification, track);
    }
}
