/*
 * Shares one list of download ids between threads; the copy-on-write list lets readers iterate
 * while others add or remove.
 */
package cn.velvinor.bookdownload.task;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DownloadTasks {

    /**
     * The ids of running downloads.
     */
    public static List<Long> downloadIds = new CopyOnWriteArrayList<Long>();
}
