/*
 * Stand-in for the download library's DownloadObserver (the maker's library is not served): told
 * of tracked tasks, with a map of task id to DownloadInfo.
 */
package com.readingjoy.downloadmanager.core;

import java.util.Map;

public interface DownloadObserver {

    void downloadChanged(Map map);
}
