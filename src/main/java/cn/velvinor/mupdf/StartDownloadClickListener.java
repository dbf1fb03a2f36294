/*
 * Handles the confirm button of the PDF library dialog. It closes the dialog, shows a toast and
 * starts the archive download into downloadPdfLib.unzipPath, shown in the notification bar. The
 * returned id is recorded both in DownloadTasks.downloadIds and under the pdfdownLoadId
 * preference. DownloadChangeListener removes that id from DownloadTasks.downloadIds once the
 * download succeeds or fails.
 */
package cn.velvinor.mupdf;

import android.view.View;

import cn.velvinor.app.ReadingJoyApp;
import cn.velvinor.bookdownload.task.DownloadTasks;
import cn.velvinor.ui.CustomDialog;
import cn.velvinor.ui.ToastUtil;

class StartDownloadClickListener implements View.OnClickListener {
    
    final downloadPdfLib pdfLib;
    final CustomDialog dialog;
    
    StartDownloadClickListener(downloadPdfLib pdfLib, CustomDialog dialog) {
        this.pdfLib = pdfLib;
        this.dialog = dialog;
    }
    
    @Override
    public void onClick(View view) {
        dialog.dismiss();
        ToastUtil.makeText(
                "\u5f00\u59cb\u4e0b\u8f7d\uff0c\u8bf7\u5230\u901a\u77e5\u680f\u67e5\u770b",
                3000).show();
        long downloadId = pdfLib.downloadUtil
                .url(
                        "https://static.reader.example/M00/09/B5/OkTsIVPN40Wb_70oAEuv595JkUY823/libmupdf.zip")
                .destinationDir(downloadPdfLib.unzipPath).showInNotification(true)
                .start("downloadPdfLib", true);
        DownloadTasks.downloadIds.add(downloadId);
        ReadingJoyApp.prefs.putLong("pdfdownLoadId", downloadId);
    }
    
}
