/*
 * Two-pane picker for choosing videos to merge, built on MultiSelect: the left adapter lists all
 * device videos and the right holds the picks. The done action needs at least two picks, adds up
 * their durations and opens MergeFragment. The search action opens VideoPickerFragment with the
 * videos not yet picked. An "update_choose_video" broadcast moves the named video from the left
 * list to the right one.
 */
package app.audioconvert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.adapter.FolderAdapter;
import app.adapter.VideoAdapter;
import app.util.FileUtils;
import app.util.toast.AppToaster;

import com.renvito.videoeditor.model.VideoModel;
import com.videoeditor.photoeditor.videomaker.free.R;
import com.yalantis.multiselection.lib.MultiSelect;
import com.yalantis.multiselection.lib.MultiSelectBuilder;

import java.util.ArrayList;
import java.util.List;

public class SelectVideoFragment extends BaseFragment {
    private VideoAdapter videoAdapter;
    /**
     * Copy of the selector's picks, refreshed by saveSelection and by the search action; the merge
     * reads it.
     */
    private List<VideoModel> selectedVideos = new ArrayList<>();
    private MultiSelect<VideoModel> videoSelector;
    private TextView emptyText;
    private List<VideoModel> allVideos = new ArrayList<>();
    private FolderAdapter folderAdapter;
    private View folderView;

    public static SelectVideoFragment newInstance() {

        Bundle args = new Bundle();

        SelectVideoFragment fragment = new SelectVideoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Receives "update_choose_video" while registered between initViews and onDestroy.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null)
                return;

            String action = intent.getAction();
            switch (action) {
                case "update_choose_video":
                    // The extra named "model" holds a path string, compared with each listed
                    // video's path.
                    String path_video = intent.getExtras().getString("model");

                    for (int i = 0; i < videoAdapter.getItems().size(); i++) {
                        VideoModel item = videoAdapter.getItems().get(i);
                        if (item.getPath().equals(path_video)) {
                            // Each matching item is removed from the left list, its removal is
                            // animated, and it is added to the right list.
                            VideoModel model = videoAdapter.removeItemAt(i);
                            videoAdapter.notifyItemRemoved(i);
                            folderAdapter.add(model, false);
                        }
                    }

                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        try {
            // The call is wrapped because unregisterReceiver throws IllegalArgumentException for a
            // receiver that is not registered.
            getContext().unregisterReceiver(updateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        getToolbar().setNavigationIcon(R.drawable.ic_back);
        getToolbar().setNavigationOnClickListener(v -> getFragmentManager().popBackStack());
        getToolbar().setTitle(getString(R.string.select_file));
        getToolbar().getMenu().clear();
        getToolbar().inflateMenu(R.menu.menu_details_gallery_folder);
        getToolbar().setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.action_select_file:
                    saveSelection();
                    // Merging needs at least two videos. Durations are added from their string
                    // form, so "1200" and "3400" give 4600; a non-numeric duration throws
                    // NumberFormatException.
                    if (selectedVideos.size() < 2) {
                        AppToaster.makeText(getContext(), getString(R.string.you_need_to_have), AppToaster.ERROR, 0).show();
                    } else {
                        Bundle bundle = new Bundle();
                        long duration = 0;
                        for (VideoModel model : selectedVideos) {
                            duration += Long.parseLong(model.getDuration());
                        }
                        bundle.putParcelableArrayList("list_video", (ArrayList<? extends Parcelable>) selectedVideos);
                        bundle.putLong("duration_video_merger", duration);

                        replaceFragment(MergeFragment.newInstance(bundle), container);
                    }
                    break;
                case R.id.item_search:

                    // Queries all videos again and removes the ones already picked, matched by
                    // path, so the picker lists only unpicked videos.
                    List<VideoModel> videos = FileUtils.getVideos(getContext(), 0, null, true);

                    if (videoSelector.getSelectedItems().size() > 0) {
                        selectedVideos = videoSelector.getSelectedItems();
                        for (VideoModel v1 : selectedVideos) {
                            for (VideoModel v2 : videos) {
                                if (v1.getPath().equals(v2.getPath())) {
                                    // Breaking right after the removal leaves the loop before its
                                    // iterator is used again, which avoids a
                                    // ConcurrentModificationException.
                                    videos.remove(v2);
                                    break;
                                }
                            }
                        }
                    }

                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList("list_video", (ArrayList<? extends Parcelable>) videos);
                    addFragment(VideoPickerFragment.newInstance(bundle), container);

                    break;
            }
            return true;
        });

    }

    @Override
    public void initViews() {
        // The views are found before setupAdapters, which shows or hides them. The adapters must
        // be on the builder before build(), and their click lambdas only read videoSelector when
        // clicked, after it is set.
        emptyText = findViewById(R.id.tv_no_audio);
        folderView = findViewById(R.id.viewDetailsSelectFolder);
        MultiSelectBuilder<VideoModel> builder = new MultiSelectBuilder<>(VideoModel.class)
                .withContext(getActivity())
                .mountOn((ViewGroup) findViewById(R.id.viewDetailsSelectFolder))
                .withSidebarWidth(62.0F);

        setupAdapters(builder);
        videoSelector = builder.build();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("update_choose_video");
        getContext().registerReceiver(updateReceiver, intentFilter);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_details_select_folder;
    }

    /**
     * Returns false in every case; callers use it to copy the current selection.
     */
    public boolean saveSelection() {
        selectedVideos = videoSelector.getSelectedItems();
        return false;
    }

    private void setupAdapters(MultiSelectBuilder<VideoModel> builder) {

        // Tapping an item in the left adapter selects it by id, and tapping one in the right
        // adapter deselects it.
        allVideos = FileUtils.getVideos(getContext(), 0, null, true);

        videoAdapter = new VideoAdapter(getContext(), id -> videoSelector.select(id));
        folderAdapter = new FolderAdapter(getContext(), id -> videoSelector.deselect(id));
        videoAdapter.setItems(allVideos);

        builder
                .withLeftAdapter(videoAdapter)
                .withRightAdapter(folderAdapter);

        // With no videos, the empty text replaces the selection view.
        if (allVideos.size() == 0) {
            emptyText.setVisibility(View.VISIBLE);
            folderView.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.GONE);
            folderView.setVisibility(View.VISIBLE);
        }
    }
}
