package com.renvito.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.audioconvert.MergeFragment;
import app.audioconvert.SelectVideoFragment;
import app.audioconvert.VideoPickerFragment;
import app.video.editor.database.ConvertHistoryDb;

import com.renvito.videoeditor.activity.MainActivity;
import com.renvito.videoeditor.model.VideoModel;
import com.videoeditor.photoeditor.videomaker.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** Job 7 from the home screen: merge two videos, pick one by search, refuse a single one. */
@RunWith(RobolectricTestRunner.class)
public class MergeJobTest {
    private MainActivity main;
    private RecyclerView all;
    private RecyclerView chosen;

    @Before
    public void openSelect() {
        Device.video("alpha.mp4", 2, 320, 240, true);
        Device.video("beta.mp4", 3, 640, 360, false);
        Device.video("gamma.mp4", 1, 320, 240, true);
        main = (MainActivity) Device.start();
        main.findViewById(R.id.iv_merger).performClick();
        Device.settle();
        ViewGroup row = (ViewGroup) ((ViewGroup) top(SelectVideoFragment.class).getView()
                .findViewById(R.id.viewDetailsSelectFolder)).getChildAt(0);
        all = (RecyclerView) row.getChildAt(0);
        chosen = (RecyclerView) row.getChildAt(1);
    }

    @Test
    public void twoSelectedAreMergedInOrder() {
        tap(all, "alpha");
        tap(all, "beta");
        menu(top(SelectVideoFragment.class), R.id.action_select_file);
        menu(top(MergeFragment.class), R.id.item_save);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.settle();
        List<VideoModel> rows = ConvertHistoryDb.getInstance(main).getByType(0);
        assertEquals(1, rows.size());
        File out = new File(rows.get(0).getPath());
        assertTrue(out.getPath().contains("/BsVideoEditor/VM_"));
        assertEquals(5.0, Double.parseDouble(Device.probe(out, "format=duration")), 0.3);
        assertEquals("320\n240", Device.probe(out, "stream=width,height").replaceAll("\\s+", "\n"));
    }

    @Test
    public void searchPickerAddsToSelection() {
        menu(top(SelectVideoFragment.class), R.id.item_search);
        VideoPickerFragment picker = top(VideoPickerFragment.class);
        ((EditText) picker.getView().findViewById(R.id.et_search)).setText("GAM");
        ListView list = picker.getView().findViewById(R.id.lv_video);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        Device.settle();
        top(SelectVideoFragment.class);
        assertEquals(1, chosen.getAdapter().getItemCount());
        assertEquals("gamma", title(chosen.getChildAt(0)));
    }

    @Test
    public void oneSelectedIsRefused() {
        tap(all, "gamma");
        menu(top(SelectVideoFragment.class), R.id.action_select_file);
        assertEquals(main.getString(R.string.you_need_to_have), ShadowToast.getTextOfLatestToast());
        top(SelectVideoFragment.class);
    }

    private <T extends Fragment> T top(Class<T> type) {
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.view_container);
        assertTrue(String.valueOf(f), type.isInstance(f));
        return type.cast(f);
    }

    private void menu(Fragment f, int item) {
        ((Toolbar) f.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
        Device.settle();
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.tv_item_title)).getText().toString();
    }

    private static void tap(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title(list.getChildAt(i)).equals(name)) {
                list.getChildAt(i).performClick();
                Device.settle();
                return;
            }
        }
        fail(name + " not listed");
    }
}
