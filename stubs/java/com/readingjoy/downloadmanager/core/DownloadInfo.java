/*
 * Stand-in for the download library's DownloadInfo (the maker's library is not served): a task's
 * id and status.
 */
package com.readingjoy.downloadmanager.core;

public class DownloadInfo {

    public static final int STATUS_RUNNING = 2;
    public static final int STATUS_SUCCESSFUL = 8;
    public static final int STATUS_FAILED = 16;

    public long id;
    public int status;

    DownloadInfo(long id, int status) {
        this.id = id;
        this.status = status;
    }
}
