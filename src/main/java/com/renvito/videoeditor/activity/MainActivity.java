package com.renvito.videoeditor.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.audioconvert.GifPlayFragment;
import app.audioconvert.HomeFragment;
import app.audioconvert.MyStudioFragment;
import app.audioconvert.VideoPlayFragment;
import app.util.AppLog;
import app.util.FileUtils;

import com.bsoft.core.BannerAds;
import com.bsoft.core.ExitDialog;
import com.bsoft.core.InterstitialAds;
import com.bsoft.core.ResourceManager;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.renvito.videoeditor.service.ConvertService;
import com.videoeditor.photoeditor.videomaker.free.R;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

/**
 * Hosts the fragments and shows conversion progress. Progress comes from ConvertService broadcasts
 * and from messages posted to progressHandler.
 */
public class MainActivity extends AbsActivity {

    private static final int MSG_UPDATE_PROGRESS = 1;
    private static final int MSG_CONVERT_DONE = 2;
    /**
     * Set to 1 when the user taps cancel. It is static so other classes can read it, and nothing
     * here resets it.
     */
    public static int convertCancelled = 0;
    /**
     * Static so code outside this activity can post progress. It is null until a conversion starts
     * or is found running, and each of those replaces the previous handler.
     */
    public static Handler progressHandler;
    private FrameLayout adBannerContainer;
    private TextView tvPercent, tvProgress;
    private MaterialProgressBar progressBar;
    private AlertDialog.Builder progressBuilder;
    private AlertDialog progressDialog;
    private boolean isStopped = false;

    private BroadcastReceiver convertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Action strings must match the senders exactly, including the spelling
            // "acction_convert_stopped" used in the filter below.
            if (intent == null || intent.getAction() == null) return;
            switch (intent.getAction()) {
                case "action_convert_started":
                    showProgressDialog(MSG_UPDATE_PROGRESS);
                    createProgressHandler();
                    break;
                case "acction_convert_stopped":
                    boolean isSuccess = intent.getBooleanExtra("extra_is_success_create_file", false);
                    if (isSuccess) {
                        try {
                            Bundle bundle = new Bundle();
                            // The int extra is copied under "open_fragment" and is 0 when absent.
                            bundle.putInt("open_fragment", intent.getIntExtra("extra_open_tab_studio", 0));
                            showFragment(MyStudioFragment.newInstance(bundle));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The dialog closes whether or not the file was created. A forced interstitial
                    // follows only on success.
                    dismissProgressDialog(isSuccess);
                    break;
            }
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.activity_main;
    }

    private void registerConvertReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_convert_started");
        filter.addAction("acction_convert_stopped");
        registerReceiver(convertReceiver, filter);
    }

    private void loadBannerAd() {
        adBannerContainer = findViewById(R.id.fl_ad_banner);
        BannerAds.with(this, this.<FrameLayout>findViewById(R.id.fl_ad_banner))
                .setAdUnitId(getString(R.string.admod_banner_id)).load();
    }

    public void showInterstitialAd(boolean force) {
        // No ad while the activity is stopped, even when forced.
        if (isStopped) return;
        if (force) InterstitialAds.show();
        else {
            // Unless forced, the ad is shown on roughly every other call
            if (System.currentTimeMillis() % 2 == 0) InterstitialAds.show();
        }
    }

    private void dismissProgressDialog(boolean isSuccess) {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                // A null field makes the progress handler drop late updates.
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!isSuccess)
            return;
        showInterstitialAd(true);
    }

    private void showProgressDialog(int progress) {
        View view = getLayoutInflater().inflate(R.layout.dialog_progress, null);
        View tvCancel = view.findViewById(R.id.tv_cancel);
        // Sends a stop request to ConvertService and closes the dialog without waiting for the
        // service to confirm.
        tvCancel.setOnClickListener(v -> {
            convertCancelled = 1;
            Intent intent = new Intent(MainActivity.this, ConvertService.class)
                    .setAction("action_stop_convert")
                    .putExtra("extra_stop_convert", true);
            startService(intent);
            progressDialog.dismiss();
        });
        tvProgress = view.findViewById(R.id.tv_progress);
        tvPercent = view.findViewById(R.id.tv_percent);
        progressBar = view.findViewById(R.id.progressBar2);
        TextView tvSaving = view.findViewById(R.id.tv_saving);
        tvSaving.setText(getString(R.string.progress_dialog_saving));
        progressBuilder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        progressBuilder.setView(view);
        progressDialog = progressBuilder.create();
        // Back cannot close it. Only cancel or the stopped broadcast removes it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void setupExitDialog() {
        InterstitialAds.show();
        // Built once here. onBackPressed calls show on it from the home screen, so it must exist
        // before then.
        exitDialog = new ExitDialog.Builder(this, getString(R.string.admod_native_id), () -> {
            finish();
        }).setCancelable(false).setFullScreen(false).setLayout(R.layout.dialog_exit_app).build();
    }

    private ExitDialog exitDialog;

    private void resumeProgressIfRunning() {
        // Brings the dialog back when the activity is recreated during a running conversion.
        if (FileUtils.isServiceRunning(ConvertService.class, this)) {
            showProgressDialog(MSG_UPDATE_PROGRESS);
            createProgressHandler();
        }
    }

    @SuppressLint("HandlerLeak")
    private void createProgressHandler() {
        progressHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // msg.obj must be an Integer percentage, or the cast below fails. For example, 42
                // shows "42%", "42/100" and bar position 42.
                if (msg.what == MSG_UPDATE_PROGRESS) {
                    // Updates that arrive after dismissal are ignored.
                    if (progressDialog == null || !progressDialog.isShowing())
                        return;
                    if (tvPercent != null) tvPercent.setText(msg.obj + "%");
                    if (tvProgress != null) tvProgress.setText(msg.obj + "/100");
                    if (progressBar != null) progressBar.setProgress((Integer) msg.obj);
                }
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.log(" 1111111 request code ringtone " + requestCode + "___" + resultCode);
        // Only code 323 is forwarded as the "allow_request_permission_write_setting" broadcast.
        // Other codes are only logged.
        if (requestCode == 323) {
            sendBroadcast(new Intent("allow_request_permission_write_setting"));
        }
    }


    @Override
    public void onBackPressed() {
        // A fragment in view_container1 is handled first with a back-stack pop, before the main
        // container is looked at.
        final Fragment fragmentOne = getSupportFragmentManager().findFragmentById(R.id.view_container1);
        if (fragmentOne != null) {
            if (fragmentOne instanceof VideoPlayFragment) {
                getSupportFragmentManager().popBackStack();
                return;
            } else if (fragmentOne instanceof GifPlayFragment) {
                getSupportFragmentManager().popBackStack();
                return;
            }
        }
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.view_container);
        if (fragment instanceof HomeFragment) {
            // The interstitial shows only when the exit dialog's show returns true.
            if (exitDialog.show()) {
                InterstitialAds.show();
            }
        } else if (fragment instanceof MyStudioFragment) {
            // Leaving the studio pops back-stack entries and then shows a new HomeFragment instead
            // of the previous screen.
            for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
                getSupportFragmentManager().popBackStack();
            }
            showFragment(HomeFragment.newInstance());
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The editor and ConvertService run ffmpeg, so its binary is put in place once here.
        try {
            FFmpeg.getInstance(this).loadBinary(new LoadBinaryResponseHandler());
        } catch (FFmpegNotSupportedException e) {
            e.printStackTrace();
        }
        setupExitDialog();
        loadBannerAd();
        // Only on first creation. After recreation the fragment manager restores the earlier
        // fragments.
        if (savedInstanceState == null) {
            AppLog.log("aaaaaaaaaaaaaaa2222222222222222221");

            showFragment(HomeFragment.newInstance());
        }
        resumeProgressIfRunning();
        registerConvertReceiver();


        String s = ", 420x425 ffffffffffffffff      , 324x24";
        AppLog.log("xxx " + FileUtils.format(s));


    }

    @Override
    protected void onDestroy() {
        ResourceManager.getInstance().release();
        try {
            // unregisterReceiver throws if the receiver was not registered.
            unregisterReceiver(convertReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        InterstitialAds.destroy();
        dismissProgressDialog(false);
        progressHandler = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // isStopped gates interstitials. It is false from resume until stop.
        isStopped = false;
    }

    @Override
    protected void onStop() {
        isStopped = true;
        super.onStop();
    }
}
