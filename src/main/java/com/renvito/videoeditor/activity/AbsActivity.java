package com.renvito.videoeditor.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import app.ads.sdk.core.AdManager;
import app.ads.sdk.core.RequestListener;
import app.ads.sdk.core.exception.RequestException;
import app.audioconvert.BaseFragment;

import com.bsoft.core.PermissionDialog;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.videoeditor.photoeditor.videomaker.free.R;

import java.util.List;

/**
 * Base for activities that need storage access. Each creation sets the subclass layout, checks
 * read and write storage permissions, then requests ads.
 */
public abstract class AbsActivity extends AppCompatActivity {

    /**
     * Code given to PermissionDialog. onActivityResult repeats the permission check only when this
     * code comes back.
     */
    private static final int PERMISSION_REQUEST_CODE = 231;
    private AdManager adManager;

    private void checkStoragePermissions() {
        Dexter.withActivity(this)
                .withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<com.karumi.dexter.listener.PermissionRequest> permissionRequests,
                                                                   PermissionToken token) {
                        // Goes on without a rationale screen, so the system prompt appears
                        // directly.
                        token.continuePermissionRequest();
                    }

                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // One denied permission is enough to open the dialog. When both are
                        // granted nothing further happens.
                        if (!report.areAllPermissionsGranted()) {
                            showPermissionDeniedDialog();
                        }
                    }
                }).check();
    }

    private void loadAds() {
        try {
            adManager.request(new RequestListener() {
                @Override
                public void onComplete() {

                }
            });
        } catch (RequestException e) {
            e.printStackTrace();
        }
        try {
            adManager.request(new RequestListener() {
            });
        } catch (RequestException e2) {
            e2.printStackTrace();
        }
    }

    private void showPermissionDeniedDialog() {
        // The listener finishes this activity, so it does not stay open without storage access.
        PermissionDialog.show(this, PERMISSION_REQUEST_CODE, (dialog, which) -> {
            finish();
        });
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE: {
                checkStoragePermissions();
            }
            break;
            default: {
            }
            break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // adManager is null until here and must be set before loadAds runs.
        adManager = AdManager.with(this);
        // The subclass layout must be in place before any showFragment call, because transactions
        // target R.id.view_container.
        setContentView(getLayoutId());
        checkStoragePermissions();
        loadAds();
    }

    /**
     * Layout set in onCreate. It must contain R.id.view_container if showFragment is used.
     */
    public abstract int getLayoutId();

    /**
     * Puts the fragment in R.id.view_container and adds the step to the back stack, so a pop
     * undoes it. If the first commit call throws, the same transaction is rebuilt with the other
     * commit call. An exception from that retry is not caught.
     */
    public void showFragment(BaseFragment fragment) {
        try {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.view_container, fragment)
                    .addToBackStack(null)
                    .commit();
        } catch (Exception e) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.view_container, fragment)
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
            e.printStackTrace();
        }
    }
}
