package com.renvito.videoeditor;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import app.audioconvert.HomeFragment;

import com.renvito.videoeditor.activity.MainActivity;
import com.renvito.videoeditor.activity.SplashScreen;
import com.videoeditor.photoeditor.videomaker.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void grantedStorageReachesHome() {
        MainActivity main = (MainActivity) Device.start();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.view_container) instanceof HomeFragment);
        assertTrue(Device.find(SplashScreen.class).isFinishing());
    }

    @Test
    public void refusedStorageAsksAndCancelFinishes() {
        Device.launch(false);
        Device.deny();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.settle();
        assertTrue(Device.find(SplashScreen.class).isFinishing());
        assertTrue(Device.find(MainActivity.class) == null);
    }
}
