package com.renvito.videoeditor.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.util.AppLog;

import com.bsoft.core.AdLoader;
import com.bsoft.core.InterstitialAds;
import com.google.android.gms.ads.InterstitialAd;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.videoeditor.photoeditor.videomaker.free.R;

import java.util.List;

/**
 * Entry screen. It requests storage permissions, then opens MainActivity once the interstitial
 * closes or fails to load.
 */
public class SplashScreen extends AppCompatActivity {

    private InterstitialAd interstitialAd;
    /**
     * Lets openMainActivity run at most once, even if both onClosed and onFailed fire.
     */
    private boolean isAdPending = true;
    private final static int PERMISSION_SETTINGS_REQUEST = 123;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        requestStoragePermissions();
    }

    private void requestStoragePermissions() {
        Dexter.withActivity(this)
                .withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissionRequests,
                                                                   PermissionToken token) {
                        token.continuePermissionRequest();
                    }

                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            // The ad loads only after both permissions are granted.
                            loadInterstitialAd();
                        } else {
                            showPermissionDialog();
                        }
                    }
                }).check();
    }

    private void loadInterstitialAd() {
        InterstitialAds.load(this, getString(R.string.admod_full_id), new AdLoader.Listener() {
            @Override
            public void onClosed() {
                AppLog.log("xxx onLoaded");
                if (isAdPending) {
                    isAdPending = false;
                    openMainActivity();
                }
            }

            // Loading alone does not move on. Navigation waits for the ad to close or fail.
            @Override
            public void onLoaded() {

            }

            @Override
            public void onFailed(int errorCode) {
                AppLog.log("xxx onLoaded");
                if (isAdPending) {
                    isAdPending = false;
                    openMainActivity();
                }
            }
        });
    }

    protected void openMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing here keeps Back in MainActivity from returning to this screen.
        finish();
    }

    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        // The result returns under PERMISSION_SETTINGS_REQUEST and triggers a new permission
        // check.
        startActivityForResult(intent, PERMISSION_SETTINGS_REQUEST);
    }

    private void showPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.msg_need_permission));
        builder.setMessage(getString(R.string.msg_need_write_setting_permission));
        builder.setPositiveButton(getString(R.string.goto_settings), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                openAppSettings();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                // Cancel closes the splash, so the app never reaches MainActivity without
                // permissions.
                finish();
            }
        });
        builder.show();
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        switch (requestCode) {
            case PERMISSION_SETTINGS_REQUEST: {
                // A permission still denied after settings shows the dialog again. This repeats
                // until the user grants both or cancels.
                requestStoragePermissions();
            }
            default: {
            }
            break;
        }
    }
}
