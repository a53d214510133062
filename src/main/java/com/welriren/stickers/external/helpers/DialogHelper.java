/*
 * Builds styled alert dialogs for the given activity with a title, a message and an OK button that
 * only dismisses the dialog.
 */
package com.welriren.stickers.external.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.welriren.stickers.R;

public class DialogHelper {
    private final Activity context;

    public DialogHelper(Activity activity) {
        this.context = activity;
    }

    /**
     * The builder is returned unshown, so callers can add buttons before calling create() or
     * show().
     */
    public AlertDialog.Builder DialogShow(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MessageAlertDialog);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.okText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return builder;
    }
}
