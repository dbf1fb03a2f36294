/*
 * Stand-in for the download library's DownloadTaskManager (the maker's library is not served).
 * It downloads over HTTP on a worker thread to the destination file, making its folders; reports
 * tracked tasks to its listeners on the main thread until stopTracking; and, when asked, shows the
 * download in a notification.
 */
package com.readingjoy.downloadmanager.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class DownloadTaskManager {

    private static final AtomicLong nextId = new AtomicLong(1);
    private static final String CHANNEL = "downloads";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<DownloadObserver> listeners = new CopyOnWriteArrayList<DownloadObserver>();
    private final Set<Long> tracked = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
    private final Map<Long, String> destinations = new ConcurrentHashMap<Long, String>();
    private Context context;

    public DownloadTaskManager(ContentResolver resolver, String packageName) {
    }

    public void addListener(Context context, DownloadObserver observer) {
        this.context = context.getApplicationContext();
        listeners.add(observer);
    }

    public void stopTracking(long id) {
        tracked.remove(id);
    }

    /**
     * Forgets the task and deletes what it downloaded.
     */
    public void remove(long id) {
        tracked.remove(id);
        String destination = destinations.remove(id);
        if (destination != null) {
            new File(destination).delete();
        }
    }

    public long enqueue(final String url, final String destination, final boolean showInNotification, boolean track) {
        final long id = nextId.getAndIncrement();
        destinations.put(id, destination);
        if (track) {
            tracked.add(id);
        }
        new Thread(new Runnable() {
            public void run() {
                changed(id, DownloadInfo.STATUS_RUNNING, showInNotification);
                int status = download(url, new File(destination)) ? DownloadInfo.STATUS_SUCCESSFUL : DownloadInfo.STATUS_FAILED;
                changed(id, status, showInNotification);
            }
        }).start();
        return id;
    }

    private static boolean download(String url, File file) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                file.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                return true;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return false;
        }
    }

    private void changed(final long id, final int status, final boolean showInNotification) {
        mainHandler.post(new Runnable() {
            public void run() {
                if (showInNotification && context != null) {
                    showNotification(id, status);
                }
                if (tracked.contains(id)) {
                    Map<Long, DownloadInfo> map = Collections.singletonMap(id, new DownloadInfo(id, status));
                    for (DownloadObserver listener : listeners) {
                        listener.downloadChanged(map);
                    }
                }
            }
        });
    }

    private void showNotification(long id, int status) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Downloads", NotificationManager.IMPORTANCE_LOW));
        String file = new File(String.valueOf(destinations.get(id))).getName();
        Notification notification = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(status == DownloadInfo.STATUS_RUNNING ? android.R.drawable.stat_sys_download
                        : android.R.drawable.stat_sys_download_done)
                .setContentTitle(file)
                .setContentText(status == DownloadInfo.STATUS_RUNNING ? "downloading"
                        : status == DownloadInfo.STATUS_SUCCESSFUL ? "downloaded" : "download failed")
                .build();
        manager.notify((int) id, notification);
    }
}
