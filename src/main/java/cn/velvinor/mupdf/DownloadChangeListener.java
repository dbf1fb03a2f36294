/*
 * Reacts to download-manager status updates for the PDF library archive, for which downloadPdfLib
 * registers this observer. Each entry in the reported map is handled by its status. Success
 * unpacks the archive into downloadPdfLib.unzipPath, deletes it and reports 1; failure reports 0
 * and drops the task. Running and other states only set the shared downloading flag. Because that
 * flag is static, when several entries arrive in one map, the last one processed decides its
 * value.
 */
package cn.velvinor.mupdf;

import cn.velvinor.bookdownload.task.DownloadTasks;
import cn.velvinor.service.util.CommonUtils;
import cn.velvinor.ui.ToastUtil;

import com.iyd.reader.book112043.R;
import com.readingjoy.downloadmanager.core.DownloadInfo;
import com.readingjoy.downloadmanager.core.DownloadObserver;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

class DownloadChangeListener implements DownloadObserver {
    
    final downloadPdfLib pdfLib;
    
    DownloadChangeListener(downloadPdfLib pdfLib) {
        this.pdfLib = pdfLib;
    }
    
    @Override
    public void downloadChanged(Map map) {
        Iterator it = map.entrySet().iterator();
        while (it.hasNext()) {
            Entry<Long, DownloadInfo> entry = (Entry<Long, DownloadInfo>)it.next();
            // The raw map is cast unchecked, so a value that is not a DownloadInfo throws
            // ClassCastException on this assignment.
            DownloadInfo item = entry.getValue();
            
            if (item.status == DownloadInfo.STATUS_SUCCESSFUL) {
                // 完成下载
                DownloadTasks.downloadIds.remove(Long.valueOf(item.id));
                pdfLib.mDownloadManager.stopTracking(item.id);
                
                // 解压缩lib包
                CommonUtils.unzip(downloadPdfLib.libZipPath, downloadPdfLib.unzipPath);
                
                // The archive is deleted only after unzip has returned, so the files are unpacked
                // before their source goes away.
                pdfLib.deleteZipFile(downloadPdfLib.libZipPath);
                
                ToastUtil.makeText(R.string.download_pdflib_success, 3000)
                        .show();
                
                pdfLib.setPdfDownloadingFlag(false);
                
                if (pdfLib.listener != null) {
                    pdfLib.listener.result(1);
                }
            }
            else if (item.status == DownloadInfo.STATUS_FAILED || item.status == 4) {
                // 下载失败
                DownloadTasks.downloadIds.remove(Long.valueOf(item.id));
                ToastUtil.makeText(R.string.download_pdflib_fail, 3000)
                        .show();
                
                pdfLib.setPdfDownloadingFlag(false);
                
                if (pdfLib.listener != null) {
                    pdfLib.listener.result(0);
                }
                
                // 删除该任务
                pdfLib.mDownloadManager.stopTracking(item.id);
                // Unlike the success path, which only stops tracking, a failed task is also
                // removed from the manager.
                pdfLib.mDownloadManager.remove(item.id);
            }
            else if (item.status == DownloadInfo.STATUS_RUNNING) {
                // 正在下载
                pdfLib.setPdfDownloadingFlag(true);
            }
            else {
                pdfLib.setPdfDownloadingFlag(false);
            }
        }
        
    }
}
