/*
 * Passes the layout and theme straight to CustomDialog, which shows that layout in that theme.
 */
package cn.velvinor.mupdf;

import android.content.Context;

import cn.velvinor.ui.CustomDialog;

/**
 * The dialog that offers to download the PDF library.
 */
class LibDownloadDialog extends CustomDialog {

    LibDownloadDialog(downloadPdfLib pdfLib, Context context, int layout, int theme) {
        super(context, layout, theme);
    }
}
