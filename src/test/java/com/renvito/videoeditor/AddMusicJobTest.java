/*
 * Drives the add-music job through MainActivity under Robolectric: open the video editor, pick the
 * first video, switch to the music tab, choose a track and a range, then save and confirm. Each
 * action is followed by Device.settle, and then top checks the fragment in view_container, so
 * every step asserts which screen is showing. The two add-music tests differ only in whether the
 * clip has sound. Both expect one video row in the history whose file lasts about 4 s and holds a
 * video and an audio stream. The third test covers the search filter and the refusals for a
 * missing track and a rejected range.
 */
package com.renvito.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.audioconvert.BaseFragment;
import app.audioconvert.ChooseMusicFragment;
import app.audioconvert.MyStudioFragment;
import app.audioconvert.TrimVideoFragment;
import app.video.editor.database.ConvertHistoryDb;

import com.google.android.material.tabs.TabLayout;
import com.renvito.videoeditor.activity.MainActivity;
import com.renvito.videoeditor.model.VideoModel;
import com.renvito.videoeditor.view.RangeSeekBar;
import com.videoeditor.photoeditor.videomaker.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** Job 5 from the home screen: a music range becomes the video's (added) sound. */
@RunWith(RobolectricTestRunner.class)
public class AddMusicJobTest {
    /**
     * Set by open and read by top and the assertions; each test opens it anew.
     */
    private MainActivity main;

    @Test
    public void musicIsMixedWithTheVideosSound() {
        addMusic(true);
    }

    @Test
    public void musicBecomesTheSoundOfASilentVideo() {
        addMusic(false);
    }

    @Test
    public void searchNarrowsTheListAndRefusalsHold() {
        open(true);
        menu(top(TrimVideoFragment.class), R.id.item_save);
        // Saving with no track chosen is refused with the you_not_add_music toast, and the next
        // step still finds the editor on top.
        assertEquals(main.getString(R.string.you_not_add_music), ShadowToast.getTextOfLatestToast());
        chooseMusic();
        ChooseMusicFragment chooser = top(ChooseMusicFragment.class);
        RecyclerView list = chooser.findViewById(R.id.rvMusicList);
        assertTrue(list.getAdapter().getItemCount() > 1);
        SearchView search = (SearchView) chooser.getToolbar().getMenu().findItem(R.id.item_search).getActionView();
        // Submitting "TUNE" leaves only tune_two, which shows that the filter ignores case.
        search.setQuery("TUNE", true);
        Device.settle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("tune_two", title(list, 0));
        // The close button clears the query, then closes the search and brings the whole list back.
        search.findViewById(androidx.appcompat.R.id.search_close_btn).performClick();
        search.findViewById(androidx.appcompat.R.id.search_close_btn).performClick();
        Device.settle();
        assertTrue(list.getAdapter().getItemCount() > 1);
        pick("tune_two", 1200, 1900);
        menu(chooser, R.id.item_done);
        // A 1200 to 1900 ms range on tune_two is refused with the time_fail toast, and the chooser
        // stays on top.
        assertEquals(main.getString(R.string.time_fail), ShadowToast.getTextOfLatestToast());
        top(ChooseMusicFragment.class);
    }

    private void addMusic(boolean sound) {
        open(sound);
        chooseMusic();
        pick("song_one", 1000, 4000);
        menu(top(ChooseMusicFragment.class), R.id.item_done);
        // Saving opens a dialog whose positive button is then pressed; after settle the studio
        // must be on top with exactly one video row.
        menu(top(TrimVideoFragment.class), R.id.item_save);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.settle();
        top(MyStudioFragment.class);
        List<VideoModel> rows = ConvertHistoryDb.getInstance(main).getByType(0);
        assertEquals(1, rows.size());
        File out = new File(rows.get(0).getPath());
        // The output goes under the BsVideoEditor folder with a VA_ file name.
        assertTrue(out.getPath(), out.getPath().contains("/BsVideoEditor/VA_"));
        // The chosen range spans 3000 ms, yet the output must last 4 s within 0.3 s.
        assertEquals(4.0, Double.parseDouble(Device.probe(out, "format=duration")), 0.3);
        // Whitespace is collapsed to newlines, so the probe text compares as exactly two streams,
        // video then audio, whether or not the clip had sound.
        assertEquals("video\naudio", Device.probe(out, "stream=codec_type").replaceAll("\\s+", "\n"));
    }

    private void open(boolean sound) {
        // The media are set up before the activity starts, ahead of any screen that lists them.
        Device.video("clip.mp4", 4, 320, 240, sound);
        Device.audio("song_one.mp3", 6, 440);
        Device.audio("tune_two.mp3", 5, 880);
        main = (MainActivity) Device.start();
        main.findViewById(R.id.iv_video_editor).performClick();
        Device.settle();
        // Position 0 is the first listed video, and only one video is set up here.
        top(BaseFragment.class).<ListView>findViewById(R.id.lv_video).performItemClick(null, 0, 0);
        Device.settle();
        // Tab index 2 is the editor's music tab, in the order trim, GIF, music.
        top(TrimVideoFragment.class).<TabLayout>findViewById(R.id.tabLayout).getTabAt(2).select();
        Device.settle();
    }

    private void chooseMusic() {
        top(TrimVideoFragment.class).findView(R.id.view_choose_music).performClick();
        Device.settle();
    }

    private void pick(String name, int fromMs, int toMs) {
        ChooseMusicFragment chooser = top(ChooseMusicFragment.class);
        RecyclerView list = chooser.findViewById(R.id.rvMusicList);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only rows laid out as children are searched; a matching row is clicked, and a name
            // not on screen clicks nothing.
            if (title(list, i).equals(name)) list.getChildAt(i).performClick();
        }
        Device.settle();
        RangeSeekBar range = chooser.findViewById(R.id.rangeSeekbar);
        // The values are milliseconds and are set on the range bar directly instead of by dragging
        // a thumb.
        range.setSelectedMinValue(fromMs);
        range.setSelectedMaxValue(toMs);
    }

    private static String title(RecyclerView list, int i) {
        return ((TextView) list.getChildAt(i).findViewById(R.id.tv_item_title)).getText().toString();
    }

    private <T extends Fragment> T top(Class<T> type) {
        // Fails with the fragment's text when the top of view_container is not of the expected
        // type, and otherwise returns it cast.
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.view_container);
        assertTrue(String.valueOf(f), type.isInstance(f));
        return type.cast(f);
    }

    private void menu(BaseFragment f, int item) {
        // performIdentifierAction runs the menu item as if it were chosen, without opening the
        // menu.
        f.getToolbar().getMenu().performIdentifierAction(item, 0);
        Device.settle();
    }
}
