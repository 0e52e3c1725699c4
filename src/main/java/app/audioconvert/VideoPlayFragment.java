/*
 * Plays the file named by the "path" argument in a VideoView and titles the toolbar with the file
 * name. Playback starts as soon as the view is set up. onDestroyView stops it and releases the
 * player before the view goes, for example when the screen is popped off the back stack.
 */
package app.audioconvert;

import android.os.Bundle;
import android.widget.VideoView;

import com.videoeditor.photoeditor.videomaker.free.R;

import java.io.File;

/** Plays a saved video or audio file from My studio. */
public class VideoPlayFragment extends BaseFragment {

    public static VideoPlayFragment newInstance(String path) {
        Bundle args = new Bundle();
        args.putString("path", path);
        VideoPlayFragment fragment = new VideoPlayFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        getToolbar().setTitle(new File(requireArguments().getString("path")).getName());
        getToolbar().setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        getToolbar().setNavigationOnClickListener(v -> requireActivity().onBackPressed());
    }

    @Override
    public void initViews() {
        VideoView videoView = findViewById(R.id.video_view);
        videoView.setVideoPath(requireArguments().getString("path"));
        videoView.start();
    }

    @Override
    public void onDestroyView() {
        // Must run before super.onDestroyView, while requireView() still returns the view.
        this.<VideoView>findViewById(R.id.video_view).stopPlayback();
        super.onDestroyView();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_video_play;
    }
}
