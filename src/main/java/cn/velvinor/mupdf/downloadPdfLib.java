/*
 * Offers the optional PDF library download. downLib shows a bottom dialog whose confirm button
 * starts the download and whose cancel button goes to CancelDownloadClickListener. Construction
 * creates a download manager and registers DownloadChangeListener on it, which unpacks the archive
 * and reports the outcome through listener. The downloading flag and the latest instance are
 * static, so every instance shares them.
 */
package cn.velvinor.mupdf;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.velvinor.tabview.download.DownloadUtil;
import cn.velvinor.ui.CustomDialog;
import cn.velvinor.user.UserSession;

import com.iyd.reader.book112043.R;

import java.io.File;

public class downloadPdfLib {
    /**
     * Points at the most recently constructed object.
     */
    public static downloadPdfLib instance;
    private Context context;
    /**
     * DownloadChangeListener unzips this archive into unzipPath and then deletes it. The archive
     * itself lies inside unzipPath, the directory StartDownloadClickListener downloads into.
     */
    public static final String libZipPath = "/data/data/com.iyd.reader.book112043/files/libmupdf.zip";
    public static final String unzipPath = "/data/data/com.iyd.reader.book112043/files/";
    /**
     * Static and written by DownloadChangeListener on every status update; read through
     * getPdfDownloadingFlag.
     */
    private static boolean isPdfDownloadingFlag = false;
    /**
     * Stays null unless downLib(listener) is used; with no listener, the outcome is shown only as
     * a toast.
     */
    downloadListener listener;

    DownloadUtil downloadUtil;

    com.readingjoy.downloadmanager.core.DownloadTaskManager mDownloadManager;

    public downloadPdfLib(Context _context) {
        instance = this;
        this.context = _context;
        downloadInit();
    }

    private void downloadInit() {
        mDownloadManager = new com.readingjoy.downloadmanager.core.DownloadTaskManager(context.getContentResolver(),
                context.getPackageName());
        downloadUtil = new DownloadUtil(mDownloadManager);
        // The observer is registered once per instance, at construction, before the dialog can
        // start any download.
        mDownloadManager.addListener(context, new DownloadChangeListener(this));
    }

    public void deleteZipFile(String zipPath) {
        File file = new File(zipPath);
        // Only a regular file is deleted; a missing path or a directory is left alone, and the
        // result of delete is ignored.
        if (file.isFile() && file.exists()) {
            file.delete();
        }
    }

    public void downLib() {
        final CustomDialog dialog = new LibDownloadDialog(this, context, R.layout.clear_cache_month_dialog,
                R.style.cleanLogicDialog);

        View line = dialog.findViewById(R.id.common_dialog_line);
        LinearLayout dlg = dialog.findViewById(R.id.ll_dialog_mainlayout);
        TextView title = dialog.findViewById(R.id.pay_selection_title);
        title.setText(R.string.download_pdflib_title);
        TextView tv = dialog.findViewById(R.id.songxianglabel);
        tv.setText(R.string.download_pdflib_content);
        Button sure = dialog.findViewById(R.id.alert_ok_btn);
        Button cancel = dialog.findViewById(R.id.alert_cancel_btn);
        line.setBackgroundColor(context.getResources().getColor(R.color.common_gray));
        sure.setBackgroundResource(R.drawable.button_yellow);
        cancel.setBackgroundResource(R.drawable.button_white);
        title.setTextColor(context.getResources().getColor(R.color.black));
        tv.setTextColor(context.getResources().getColor(R.color.black));
        dlg.setBackgroundColor(context.getResources().getColor(R.color.white));
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.mFadeDialogAnimation);
        // Full screen width and 30% of screen height, truncated; a 1920-pixel-high screen gives
        // 576.
        window.setLayout(UserSession.getScreenWidth(), (int) (UserSession.getScreenHeight() * 0.3));
        sure.setOnClickListener(new StartDownloadClickListener(this, dialog));
        cancel.setOnClickListener(new CancelDownloadClickListener(this, dialog));
        dialog.show();
    }

    public void downLib(downloadListener listener) {
        // The listener is kept after this call, so a later plain downLib() still reports to it.
        this.listener = listener;
        downLib();
    }

    /**
     * Told how the PDF library download ended: 1 done, 0 failed.
     */
    public interface downloadListener {

        void result(int result);
    }

    public boolean getPdfDownloadingFlag() {
        return isPdfDownloadingFlag;
    }

    public void setPdfDownloadingFlag(boolean isPdfDownloadingFlag) {
        downloadPdfLib.isPdfDownloadingFlag = isPdfDownloadingFlag;
    }

}
