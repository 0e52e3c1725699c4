package com.renvito.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.audioconvert.BaseFragment;
import app.audioconvert.GifPlayFragment;
import app.audioconvert.MyStudioFragment;
import app.audioconvert.SettingFragment;
import app.audioconvert.VideoPlayFragment;
import app.util.AppPreferences;
import app.video.editor.database.ConvertHistoryDb;

import com.google.android.material.tabs.TabLayout;
import com.renvito.videoeditor.activity.MainActivity;
import com.videoeditor.photoeditor.videomaker.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StudioSettingsTest {

    private static Fragment in(MainActivity main, int container) {
        return main.getSupportFragmentManager().findFragmentById(container);
    }

    @Test
    public void eachPageListsItsRowsAndOpensItsPlayer() throws Exception {
        MainActivity main = (MainActivity) Device.start();
        File video = Device.video("clip.mp4", 2, 160, 120, true);
        File audio = Device.audio("tone.mp3", 2, 440);
        File gif = new File(video.getParentFile(), "anim.gif");
        assertEquals(0, new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-i", video.getPath(), gif.getPath())
                .start().waitFor());
        File[] files = {video, audio, gif};
        ConvertHistoryDb db = ConvertHistoryDb.getInstance(main);
        for (int type = 0; type < 3; type++) {
            db.insert(files[type].getName(), files[type].getPath(), 2000, String.valueOf(files[type].length()), type, "", "");
        }
        main.findViewById(R.id.iv_my_studio).performClick();
        Device.settle();
        MyStudioFragment studio = (MyStudioFragment) in(main, R.id.view_container);
        Class<?>[] players = {VideoPlayFragment.class, VideoPlayFragment.class, GifPlayFragment.class};
        for (int type = 0; type < 3; type++) {
            studio.<TabLayout>findViewById(R.id.tab_studio).getTabAt(type).select();
            ListView list = studio.findViewById(R.id.lv_studio);
            assertEquals(1, list.getAdapter().getCount());
            assertEquals(files[type].getName(), list.getAdapter().getItem(0));
            list.performItemClick(null, 0, 0);
            Device.settle();
            BaseFragment player = (BaseFragment) in(main, R.id.view_container1);
            assertTrue(players[type].isInstance(player));
            assertEquals(files[type].getName(), player.getToolbar().getTitle().toString());
            if (type == 2) assertNotNull(player.<ImageView>findViewById(R.id.iv_gif).getDrawable());
            main.onBackPressed();
            Device.settle();
            assertNull(in(main, R.id.view_container1));
            assertTrue(in(main, R.id.view_container) instanceof MyStudioFragment);
        }
    }

    @Test
    public void theNextConversionWritesToTheFolderSetInSettings() {
        Device.video("clip.mp4", 2, 160, 120, true);
        MainActivity main = (MainActivity) Device.start();
        BaseFragment home = (BaseFragment) in(main, R.id.view_container);
        home.getToolbar().findViewById(R.id.item_setting).performClick();
        Device.settle();
        SettingFragment setting = (SettingFragment) in(main, R.id.view_container);
        String folder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MyCuts";
        setting.<EditText>findViewById(R.id.et_save_folder).setText(folder);
        setting.findViewById(R.id.btn_save_folder).performClick();
        assertEquals(folder + "/", AppPreferences.getInstance().get("local_save_file", String.class, ""));
        main.onBackPressed();
        Device.settle();
        main.findViewById(R.id.iv_mp3_convert).performClick();
        Device.settle();
        ((ListView) in(main, R.id.view_container).requireView().findViewById(R.id.lv_video)).performItemClick(null, 0, 0);
        Device.settle();
        ((BaseFragment) in(main, R.id.view_container)).getToolbar().getMenu().performIdentifierAction(R.id.item_save, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.settle();
        assertEquals(1, new File(folder).list().length);
    }

    @Test
    public void backOnHomeAsksAndConfirmFinishes() {
        MainActivity main = (MainActivity) Device.start();
        main.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_exit_confirm).performClick();
        assertTrue(main.isFinishing());
    }
}
