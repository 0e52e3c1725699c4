/*
 * Search-and-pick screen over the "list_video" videos. filter keeps shownVideos and the adapter's
 * strings in step, rebuilding both from allVideos on every text change, so a tapped position maps
 * to the right model. A tap broadcasts the chosen path under the "model" extra and then pops this
 * screen.
 */
package app.audioconvert;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.renvito.videoeditor.model.VideoModel;
import com.videoeditor.photoeditor.videomaker.free.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the "list_video" videos narrowed by a search text; a tap sends the video's path as
 * "update_choose_video" to SelectVideoFragment and goes back.
 */
public class VideoPickerFragment extends BaseFragment {
    /**
     * Final and cleared in place, so the click listener always sees the current filter result
     * through the same reference.
     */
    private final List<VideoModel> shownVideos = new ArrayList<>();
    private List<VideoModel> allVideos;
    private ArrayAdapter<String> adapter;

    public static VideoPickerFragment newInstance(Bundle bundle) {
        VideoPickerFragment fragment = new VideoPickerFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_video_picker;
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        getToolbar().setNavigationIcon(R.drawable.ic_back);
        getToolbar().setNavigationOnClickListener(v -> getFragmentManager().popBackStack());
        getToolbar().setTitle(getString(R.string.select_file));
    }

    @Override
    public void initViews() {
        allVideos = getArguments().getParcelableArrayList("list_video");
        // Starts empty; the filter("") call at the end of initViews fills it with every video.
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView listView = findViewById(R.id.lv_video);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Only the path string is sent, not the VideoModel.
            getContext().sendBroadcast(new Intent("update_choose_video")
                    .putExtra("model", shownVideos.get(position).getPath()));
            getFragmentManager().popBackStack();
        });
        EditText searchInput = findViewById(R.id.et_search);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filter(s.toString());
            }
        });
        // Runs once so the full list shows before anything is typed; every name contains the empty
        // text.
        filter("");
    }

    /** Shows the videos whose name contains the text, ignoring case. */
    private void filter(String text) {
        shownVideos.clear();
        adapter.clear();
        // A missing "list_video" argument leaves allVideos null, and this loop throws
        // NullPointerException.
        for (VideoModel video : allVideos) {
            // Both sides are lowercased with the default locale, so the match ignores case: "clip"
            // finds "Holiday CLIP.mp4".
            if (video.getName().toLowerCase().contains(text.toLowerCase())) {
                shownVideos.add(video);
                adapter.add(video.getName());
            }
        }
    }
}
