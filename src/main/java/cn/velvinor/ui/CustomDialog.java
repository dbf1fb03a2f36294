/*
 * The layout is set in the constructor, so its views exist as soon as the dialog is built.
 */
package cn.velvinor.ui;

import android.app.Dialog;
import android.content.Context;

/**
 * A dialog in the given theme showing the given layout.
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context, int layout, int theme) {
        super(context, theme);
        setContentView(layout);
    }
}
