// Stand-in for the maker's exit dialog (which also shows a native ad): no ad service here, it
// only asks whether to leave.
package com.bsoft.core;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.videoeditor.photoeditor.videomaker.free.R;

public class ExitDialog {

    private final Activity activity;
    private final AlertDialog dialog;
    private final boolean fullScreen;

    private ExitDialog(Builder builder) {
        activity = builder.activity;
        fullScreen = builder.fullScreen;
        View view = activity.getLayoutInflater().inflate(builder.layoutRes, null);
        dialog = new AlertDialog.Builder(activity)
                .setView(view)
                .setCancelable(builder.cancelable)
                .create();
        view.findViewById(R.id.btn_exit_confirm).setOnClickListener(v -> {
            dialog.dismiss();
            builder.onExit.run();
        });
        view.findViewById(R.id.btn_exit_cancel).setOnClickListener(v -> dialog.dismiss());
    }

    /** Returns true when the dialog was shown, false when the activity is already finishing. */
    public boolean show() {
        if (activity.isFinishing()) {
            return false;
        }
        dialog.show();
        if (fullScreen) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        return true;
    }

    public static class Builder {
        private final Activity activity;
        private final Runnable onExit;
        private boolean cancelable = true;
        private boolean fullScreen;
        private int layoutRes;

        /** The native ad unit id is unused: no ad is loaded. {@code onExit} runs on confirm. */
        public Builder(Activity activity, String nativeAdUnitId, Runnable onExit) {
            this.activity = activity;
            this.onExit = onExit;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setFullScreen(boolean fullScreen) {
            this.fullScreen = fullScreen;
            return this;
        }

        /** The layout needs the ids btn_exit_confirm and btn_exit_cancel. */
        public Builder setLayout(int layoutRes) {
            this.layoutRes = layoutRes;
            return this;
        }

        public ExitDialog build() {
            return new ExitDialog(this);
        }
    }
}
