// Stand-in for the maker's permission dialog: explains that storage access is needed and opens
// the app's settings page.
package com.bsoft.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.videoeditor.photoeditor.videomaker.free.R;

public final class PermissionDialog {

    private PermissionDialog() {
    }

    /**
     * "Go to settings" opens the app's settings with
     * {@code startActivityForResult(intent, requestCode)}, so the activity can check again when it
     * returns. Cancel calls {@code onCancel}.
     */
    public static void show(Activity activity, int requestCode, DialogInterface.OnClickListener onCancel) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.msg_need_permission)
                .setMessage(R.string.msg_need_write_setting_permission)
                .setCancelable(false)
                .setPositiveButton(R.string.goto_settings, (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", activity.getPackageName(), null));
                    activity.startActivityForResult(intent, requestCode);
                })
                .setNegativeButton(R.string.cancel, onCancel)
                .show();
    }
}
