/*
 * Drives the trim, GIF and video-to-audio jobs end to end from the home screen under Robolectric.
 * Each test makes a clip with Device.video, opens a screen through open, fills the save dialog,
 * and lets Device.settle run ConvertService and the host's ffmpeg. It then checks the output with
 * ffprobe and checks the ConvertHistoryDb row. The helpers share the main field, which open sets,
 * so open must come first in every test. refusals checks that each refused save leaves a toast and
 * writes nothing. cancelRemovesPartialFile starts the service by hand so that cancel lands
 * mid-write.
 */
package com.renvito.videoeditor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import app.audioconvert.MyStudioFragment;
import app.video.editor.database.ConvertHistoryDb;

import com.google.android.material.tabs.TabLayout;
import com.renvito.videoeditor.activity.MainActivity;
import com.renvito.videoeditor.model.VideoModel;
import com.renvito.videoeditor.service.ConvertService;
import com.renvito.videoeditor.view.DimensionUtils;
import com.videoeditor.photoeditor.videomaker.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** Trim, GIF and video to audio from the home screen through ConvertService, their refusals and cancel. */
@RunWith(RobolectricTestRunner.class)
public class ConvertJobsTest {
    /**
     * Set by open on every launch and read by every other helper.
     */
    private MainActivity main;
    /**
     * The folder where the saved outputs are expected and where refusals look for stray files.
     */
    private final File dir = new File(Environment.getExternalStorageDirectory(), "BsVideoEditor");

    /** Home -> button -> the (only) video in the list; returns the opened screen's view. */
    private View open(int button) {
        // Each open launches afresh, and Device.start clears Device's own state first.
        main = (MainActivity) Device.start();
        // The home-screen button puts a video list into view_container. settle lets that fragment
        // show before the list is read.
        main.findViewById(button).performClick();
        Device.settle();
        ((ListView) top().findViewById(R.id.lv_video)).performItemClick(null, 0, 0);
        Device.settle();
        // After the item click and settle, the container holds the editing screen for that video.
        return top();
    }

    private View top() {
        // requireView throws if the container has no fragment view, so a failed navigation stops
        // the test here.
        return main.getSupportFragmentManager().findFragmentById(R.id.view_container).requireView();
    }

    /** Drags the timeline's right handle to a fraction of the track. */
    private void dragRight(View screen, float to) {
        View t = screen.findViewById(R.id.video_timeline);
        // The track runs from 16dp in to 46dp short of the width. For example, a 400px timeline at
        // density 1 gives a pad of 16 and a track of 354, so a fraction of 0.5 lands at x = 193.
        int pad = DimensionUtils.dpToPx(main, 16), track = t.getWidth() - DimensionUtils.dpToPx(main, 46);
        float y = t.getHeight() / 2f;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // ACTION_DOWN is 0 and presses at fraction 1, the right end of the track. MOVE and UP
            // then carry the handle to the wanted fraction.
            t.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, pad + track * (action == 0 ? 1 : to), y, 0));
        }
    }

    /** The trim screen's save dialog: name, optional slow re-encode at a spinner item, OK. */
    private void saveTrim(View screen, String name, int slowItem) {
        screen.findViewById(R.id.tv_trim).performClick();
        // The dialog that tv_trim just opened is the latest one.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.edt_file_name)).setText(name);
        // A negative slowItem keeps the default path, with no slow option and no spinner choice.
        if (slowItem >= 0) {
            d.findViewById(R.id.view_slow_convert).performClick();
            ((Spinner) d.findViewById(R.id.spinner)).setSelection(slowItem);
            // Idling the main looper lets the work posted by the spinner selection run before OK
            // reads it.
            shadowOf(Looper.getMainLooper()).idle();
        }
        d.findViewById(R.id.tv_ok).performClick();
        // settle runs the started service and ffmpeg to the end, or only the toast when the save
        // is refused.
        Device.settle();
    }

    /** Video to audio: the toolbar's save, then the name dialog. */
    private void saveAudio(View screen, String name) {
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.item_save, 0);
        // The same name dialog then takes the file name.
        saveName(name);
    }

    /** The name dialog (GIF, audio): name, OK. */
    private void saveName(String name) {
        nameAndOk(name);
        // Runs the conversion that OK started, through to My studio.
        Device.settle();
    }

    /** The name dialog's name and OK, before the device runs what they start. */
    private void nameAndOk(String name) {
        // The custom panel's first child is taken as the name field.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) d.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(name);
        // Without settle, whatever the OK starts stays queued, so a caller can inspect the service
        // intent before it runs.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The file's history row, and My studio open at its page. */
    private void assertRow(int page, File f) {
        // A finished save leaves My studio in the container.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.view_container) instanceof MyStudioFragment);
        // Each test saves one file, so the first row of that page's type is taken as it. The tests
        // use 0 for trims, 1 for audio and 2 for GIFs.
        VideoModel row = ConvertHistoryDb.getInstance(main).getByType(page).get(0);
        assertEquals(f.getPath(), row.getPath());
        // The row keeps the size as the decimal string of the file's byte length.
        assertEquals(String.valueOf(f.length()), row.getSize());
    }

    private static String percent(Dialog progress) {
        return ((TextView) progress.findViewById(R.id.tv_percent)).getText().toString();
    }

    private void assertToast(int text) {
        // Compares the latest toast with the string resource's text in the app's locale.
        assertEquals(main.getString(text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trimFast() {
        // Six seconds at 320x240 with audio.
        Device.video("clip.mp4", 6, 320, 240, true);
        View s = open(R.id.iv_video_editor);
        // Dropping the right handle at half the track should leave about 3 of the 6 seconds.
        dragRight(s, 0.5f);
        saveTrim(s, "fast", -1);
        File out = new File(dir, "fast.mp4");
        // Only the first printed line is taken, because each stream gets its own line.
        assertEquals("320", Device.probe(out, "stream=width").split("\n")[0]);
        // The duration is allowed to miss 3 seconds by up to 0.6.
        assertEquals(3, Double.parseDouble(Device.probe(out, "format=duration")), 0.6);
        assertRow(0, out);
    }

    @Test
    public void trimSlowSmaller() {
        Device.video("clip.mp4", 3, 640, 360, true);
        View s = open(R.id.iv_video_editor);
        // Spinner item 1 is expected to turn 640 wide into 426, which is 640 times two thirds
        // rounded down and keeps the 16:9 shape at a height of 240.
        saveTrim(s, "small", 1);
        File out = new File(dir, "small.mp4");
        assertEquals("426", Device.probe(out, "stream=width").split("\n")[0]);
        assertRow(0, out);
    }

    @Test
    public void gif() {
        // No audio track, for the screen behind iv_speed.
        Device.video("clip.mp4", 4, 320, 240, false);
        View s = open(R.id.iv_speed);
        // On that screen tv_trim opens the plain name dialog, and the result is saved as anim.gif.
        s.findViewById(R.id.tv_trim).performClick();
        saveName("anim");
        File out = new File(dir, "anim.gif");
        assertEquals("gif", Device.probe(out, "stream=codec_name"));
        assertRow(2, out);
    }

    @Test
    public void videoToMp3() {
        // An mkv source saved with the screen's defaults comes out as mp3.
        Device.video("clip.mkv", 4, 320, 240, true);
        View s = open(R.id.iv_mp3_convert);
        saveAudio(s, "song");
        File out = new File(dir, "song.mp3");
        assertEquals("mp3", Device.probe(out, "stream=codec_name"));
        // The audio should keep the 4-second length within 0.3.
        assertEquals(4, Double.parseDouble(Device.probe(out, "format=duration")), 0.3);
        assertRow(1, out);
    }

    @Test
    public void videoToAacCopy() {
        // From an mp4 source with defaults, the saved file is .aac with an aac stream.
        Device.video("clip.mp4", 4, 320, 240, true);
        View s = open(R.id.iv_mp3_convert);
        saveAudio(s, "copy");
        File out = new File(dir, "copy.aac");
        assertEquals("aac", Device.probe(out, "stream=codec_name"));
        assertRow(1, out);
    }

    @Test
    public void videoToM4aAtTheBitrateShown() {
        Device.video("clip.avi", 4, 320, 240, true);
        View s = open(R.id.iv_mp3_convert);
        // Bitrate popup entry 4, then format popup entry 2. The label should then read 128kbps and
        // the file should be .m4a.
        s.findViewById(R.id.view_bitrate).performClick();
        popupItem(4);
        s.findViewById(R.id.view_format).performClick();
        popupItem(2);
        assertEquals("128kbps", ((TextView) s.findViewById(R.id.tv_show_bitrate)).getText().toString());
        ((Toolbar) s.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.item_save, 0);
        nameAndOk("tone");
        // peek leaves the intent queued, so the settle below still runs the conversion.
        List<String> cmd = Arrays.asList(shadowOf(main.getApplication()).peekNextStartedService().getStringArrayExtra("extra_command_execute"));
        // The value after -b:a in the ffmpeg arguments is the bitrate that was sent.
        assertEquals("128k", cmd.get(cmd.indexOf("-b:a") + 1));
        Device.settle();
        File out = new File(dir, "tone.m4a");
        assertEquals("aac", Device.probe(out, "stream=codec_name"));
        assertRow(1, out);
    }

    /** Taps an entry of the popup menu that is showing. */
    private void popupItem(int position) {
        // The newest window the window manager holds is the popup that is showing.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(main.getWindowManager())).getViews();
        View list = windows.get(windows.size() - 1);
        while (!(list instanceof ListView)) list = ((ViewGroup) list).getChildAt(0);
        shadowOf((ListView) list).performItemClick(position);
        Device.settle();
    }

    @Test
    public void refusals() throws Exception {
        // 25 seconds at 160x120 with no audio.
        Device.video("clip.mp4", 25, 160, 120, false);
        View s = open(R.id.iv_video_editor);
        TabLayout tabs = s.findViewById(R.id.tabLayout);
        // On the second tab, tv_trim is refused with the not_convert_to_gif toast.
        tabs.getTabAt(1).select();
        s.findViewById(R.id.tv_trim).performClick();
        assertToast(R.string.not_convert_to_gif);
        tabs.getTabAt(0).select();
        // An empty name, a name containing a slash, and a name already on disk are each refused
        // with their own toast.
        saveTrim(s, "", -1);
        assertToast(R.string.name_file_can_not_empty);
        saveTrim(s, "a/b", -1);
        assertToast(R.string.name_file_can_not_contain_character);
        // The clashing file is made by hand, so it is the one file expected in dir afterwards.
        dir.mkdirs();
        new File(dir, "taken.mp4").createNewFile();
        saveTrim(s, "taken", -1);
        assertToast(R.string.name_file_exist);
        // With the right handle dragged to the start, the selection has no length, and the
        // time_fail toast follows.
        dragRight(s, 0);
        s.findViewById(R.id.tv_trim).performClick();
        assertToast(R.string.time_fail);
        // Only taken.mp4 remains, so no refused save wrote anything.
        assertEquals(1, dir.list().length);
        assertTrue(ConvertHistoryDb.getInstance(main).getByType(0).isEmpty());
    }

    @Test
    public void cancelRemovesPartialFile() throws Exception {
        // A 60-second 640x360 clip with slow re-encoding keeps ffmpeg writing long enough for
        // cancel to arrive.
        Device.video("long.mp4", 60, 640, 360, true);
        View s = open(R.id.iv_video_editor);
        s.findViewById(R.id.tv_trim).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.edt_file_name)).setText("part");
        // Slow mode is switched on, but no spinner item is chosen.
        d.findViewById(R.id.view_slow_convert).performClick();
        d.findViewById(R.id.tv_ok).performClick();
        // The device's part, one step at a time, so that cancel comes while ffmpeg writes.
        ServiceController<ConvertService> service = Robolectric.buildService(ConvertService.class,
                shadowOf(main.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        File out = new File(dir, "part.mp4");
        // Whatever the loop last saw showing besides the save dialog. It stays null while the save
        // dialog is still the latest.
        Dialog progress = null;
        // Up to 3000 rounds of about 5ms each. The loop stops once a progress dialog shows, the
        // output exists, and the percent has moved past 0%.
        for (int i = 0; i < 3000 && (progress == null || !out.exists() || percent(progress).equals("0%")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            progress = ShadowDialog.getLatestDialog() == d ? null : ShadowDialog.getLatestDialog();
            Thread.sleep(5);
        }
        // Confirms that cancel arrives while the job is under way, not before it starts.
        assertNotEquals("0%", percent(progress));
        progress.findViewById(R.id.tv_cancel).performClick();
        // The cancel tap starts ConvertService again. Its intent goes to the same running service
        // with start id 2.
        service.withIntent(shadowOf(main.getApplication()).getNextStartedService()).startCommand(0, 2);
        // settle lets the service finish handling the cancel, remove the partial file and close
        // the dialog.
        Device.settle();
        assertFalse(out.exists());
        assertFalse(progress.isShowing());
        assertTrue(ConvertHistoryDb.getInstance(main).getByType(0).isEmpty());
    }
}
