/*
 * Dismisses the dialog it was built with whenever the clicked view is pressed; nothing else
 * happens on the click.
 */
package cn.velvinor.mupdf;

import android.view.View;

import cn.velvinor.ui.CustomDialog;

class CancelDownloadClickListener implements View.OnClickListener {

    final CustomDialog dialog;

    CancelDownloadClickListener(downloadPdfLib pdfLib, CustomDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
