/*
 * Lists every video that FileUtils.getVideos returns, each row showing the name and the formatted
 * duration, and routes a tap by the "actrion" argument. For HomeFragment.TAB_MP3_CONVERT it opens
 * VideoToMp3Fragment with the model and an mp4 flag. Any other action opens TrimVideoFragment with
 * the resolution, silence, duration and 3gp values worked out here. Both screens are added on top
 * of this one in container, so back returns to the list.
 */
package app.audioconvert;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.util.FileUtils;

import com.renvito.videoeditor.model.VideoModel;
import com.videoeditor.photoeditor.videomaker.free.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lists the device's videos. A tap opens the converter for "actrion" 2, the editor otherwise.
 */
public class VideoListFragment extends BaseFragment {
    /**
     * Read once in initViews; a missing argument reads as 0.
     */
    private int action;
    private List<VideoModel> videos;

    public static VideoListFragment newInstance(Bundle bundle) {
        VideoListFragment fragment = new VideoListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_video_list;
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        getToolbar().setTitle(R.string.select_video);
        getToolbar().setNavigationIcon(R.drawable.ic_back);
        getToolbar().setNavigationOnClickListener(v -> getParentFragmentManager().popBackStack());
    }

    @Override
    public void initViews() {
        action = getArguments().getInt("actrion");
        // videos and rows are built in the same order, so a clicked position indexes videos
        // directly.
        videos = FileUtils.getVideos(getContext(), 0, null, true);
        List<String> rows = new ArrayList<>();
        for (VideoModel video : videos) {
            // Every duration string must parse as a long, or NumberFormatException stops the list
            // from loading.
            rows.add(video.getName() + "  " + FileUtils.formatTime(Long.parseLong(video.getDuration())));
        }
        ListView listView = findViewById(R.id.lv_video);
        listView.setEmptyView(findView(R.id.tv_empty));
        listView.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, rows));
        listView.setOnItemClickListener((parent, view, position, id) -> openVideo(videos.get(position)));
    }

    private void openVideo(VideoModel video) {
        // Lower-cased only for the extension checks, so ".MP4" and ".3GP" match too; the model
        // keeps its original path.
        String path = video.getPath().toLowerCase(Locale.US);
        Bundle bundle = new Bundle();
        bundle.putParcelable("video_model", video);
        if (action == HomeFragment.TAB_MP3_CONVERT) {
            bundle.putBoolean("extra_is_mp4_video", path.endsWith(".mp4"));
            addFragment(VideoToMp3Fragment.newInstance(bundle), container);
            return;
        }
        bundle.putInt("actrion", action);
        bundle.putString("video_resolution", video.getResolution());
        // hasAudio runs once per tap, on the chosen file only, not while the list is built.
        bundle.putBoolean("extra_is_silent_video", !FileUtils.hasAudio(video.getPath()));
        bundle.putLong("extra_duration", Long.parseLong(video.getDuration()));
        bundle.putBoolean("extra_is_3gp_video", path.endsWith(".3gp"));
        addFragment(TrimVideoFragment.newInstance(bundle), container);
    }
}
