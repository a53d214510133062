/*
 * Checks and requests the WRITE_EXTERNAL_STORAGE runtime permission for an activity, through a
 * MainActivity.StoragePermission callback. When the system says a rationale is due, an explanation
 * dialog comes first and the request runs only if the user taps OK; otherwise the request is made
 * at once. The result arrives in the activity's onRequestPermissionsResult tagged with
 * STORAGE_PERMISSION_CODE.
 */
package com.welriren.stickers.external.helpers;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.welriren.stickers.R;
import com.welriren.stickers.external.activity.MainActivity;

public class StoragePermissionHelper {
    private final Activity context;
    /**
     * Identifies this request in the activity's result callback, so the handler there must compare
     * against the same value.
     */
    private static final int STORAGE_PERMISSION_CODE = 1;

    public StoragePermissionHelper(Activity activity) {
        this.context = activity;
    }

    public MainActivity.StoragePermission storagePermission = new MainActivity.StoragePermission() {
        @Override
        public boolean checkStoragePermission() {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }

        @Override
        public void requestStoragePermission() {
            // True after an earlier denial that did not block further prompts, so the user sees
            // the reason before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.permission_needed)
                        .setMessage(R.string.permission_message)
                        .setPositiveButton(R.string.okText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_CODE);
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel makes no request, so the permission stays as it was and
                                // no result callback fires.
                                dialog.dismiss();
                            }
                        })
                        .create().show();
            } else {
                ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_CODE);
            }
        }
    };
}
