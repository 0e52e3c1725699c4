/*
 * Browses saved output files in three tabs backed by ConvertHistoryDb.getByType, with the tab
 * index passed as the type. initViews adds the tabs, selects the one from "open_fragment",
 * registers the listener and then loads that page. showPage replaces items and rebuilds the list
 * each time. The item click reads items at tap time, so it follows whichever page is shown. A tap
 * opens GifPlayFragment on the GIF page and VideoPlayFragment otherwise, added over this screen in
 * R.id.view_container1.
 */
package app.audioconvert;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;
import com.renvito.videoeditor.model.VideoModel;
import com.videoeditor.photoeditor.videomaker.free.R;

import java.util.List;

import app.video.editor.database.ConvertHistoryDb;

/** Saved files by page ("open_fragment": 0 video, 1 audio, 2 GIF), newest first; a tap plays one. */
public class MyStudioFragment extends BaseFragment {
    private List<VideoModel> items;
    /**
     * Index of the tab being shown; openItem uses it to choose the player.
     */
    private int page;

    public static MyStudioFragment newInstance() {
        return newInstance(new Bundle());
    }

    public static MyStudioFragment newInstance(Bundle bundle) {
        MyStudioFragment fragment = new MyStudioFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        getToolbar().setTitle(R.string.my_studio);
        getToolbar().setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        getToolbar().setNavigationOnClickListener(v -> requireActivity().onBackPressed());
    }

    @Override
    public void initViews() {
        TabLayout tabs = findViewById(R.id.tab_studio);
        tabs.addTab(tabs.newTab().setText(R.string.studio_video));
        tabs.addTab(tabs.newTab().setText(R.string.studio_audio));
        tabs.addTab(tabs.newTab().setText(R.string.studio_gif));
        // A value outside 0..2 makes getTabAt return null, and select() then throws.
        page = requireArguments().getInt("open_fragment", 0);
        // Selected before the listener is added, so this selection does not call showPage; the
        // explicit showPage(page) below loads the first page.
        tabs.getTabAt(page).select();
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showPage(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        ListView listView = findViewById(R.id.lv_studio);
        listView.setOnItemClickListener((parent, view, position, id) -> openItem(items.get(position)));
        showPage(page);
    }

    private void showPage(int type) {
        page = type;
        items = ConvertHistoryDb.getInstance(requireContext()).getByType(type);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1);
        for (VideoModel item : items) adapter.add(item.getName());
        this.<ListView>findViewById(R.id.lv_studio).setAdapter(adapter);
        // The empty label is shown only when the chosen type has no saved files.
        findView(R.id.tv_studio_empty).setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void openItem(VideoModel item) {
        BaseFragment player = page == 2 ? GifPlayFragment.newInstance(item.getPath())
                : VideoPlayFragment.newInstance(item.getPath());
        // add rather than replace, so this screen stays underneath and keeps its tab when the
        // player is popped.
        requireActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.view_container1, player).addToBackStack(null).commit();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_my_studio;
    }
}
