/*
 * Lets the user pick a device song, preview it with a MediaPlayer, trim it with a range seek bar
 * and send the trim out as a broadcast. LoadMusicTask fills allMusic and displayedMusic. List taps
 * and the next, previous and play buttons all go through playMusicAt, which branches on playState:
 * it pauses when playing, resumes when paused, and otherwise loads the chosen track and builds a
 * fresh player. A one-second Handler poll pauses playback near the selected end. The done item
 * runs confirmSelection, which turns the range into whole seconds and exports.
 */
package app.audioconvert;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.MusicAdapter;
import app.image.ImageLoader;
import app.storage.StorageUtils;
import app.util.AppLog;
import app.util.FileUtils;
import app.util.toast.AppToaster;

import com.renvito.videoeditor.model.MusicModel;
import com.renvito.videoeditor.view.RangeSeekBar;
import com.google.android.gms.ads.AdView;
import com.videoeditor.photoeditor.videomaker.free.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ChooseMusicFragment extends BaseFragment implements MusicAdapter.OnItemClickListener, View.OnClickListener {
    private ImageView nextButton;
    private ImageView previousButton;
    private ImageView playButton;
    private TextView noAudioText;
    private TextView addMusicText;
    private TextView songNameText;
    private Toolbar toolbar;
    private MusicAdapter musicAdapter;
    /**
     * The list the adapter, the next and previous buttons and playMusicAt index into; filterMusic
     * replaces it with a filtered list while allMusic keeps every loaded track.
     */
    private List<MusicModel> displayedMusic = new ArrayList<>();
    private View contentView;
    private RecyclerView musicList;
    private ImageLoader imageLoader;
    /**
     * Path of the track last picked from the list or by next or previous; confirmSelection will
     * not export while it is null.
     */
    private String currentPath;
    /**
     * Whole-second trim values that confirmSelection computes from the seek bar's millisecond
     * selection.
     */
    int trimDuration = 0;
    int trimStart = 0;
    int trimEnd = 0;
    private RangeSeekBar trimSeekBar;
    private ProgressBar progressBar;

    public static String lastPath;
    private MediaPlayer mediaPlayer = null;
    /**
     * Index into displayedMusic of the previewed track; playMusicAt clamps it to the last index.
     */
    private int mCurrentIndex = 0;
    /**
     * Absolute path of the file the export command writes, set by exportClip.
     */
    private String mOutputMusic = null;
    private Handler handler;
    private boolean mReady = false;
    private boolean mLoaded = false;
    private List<MusicModel> allMusic = new ArrayList<>();
    private MusicModel currentMusic;
    /**
     * Set by the polling runnable when it pauses at the selection end, so the next resume jumps
     * back to the selected start.
     */
    private boolean needsSeekToStart = false;
    boolean showAddMusicHint = false;
    private SearchView searchView;
    /**
     * Values for playState. Callers set STATE_IDLE before playMusicAt to make it load a track
     * instead of toggling pause and resume.
     */
    private int STATE_IDLE = 0;
    private int STATE_PLAYING = 1;
    private int STATE_PAUSED = 2;
    private AdView adView;
    private int playState = STATE_IDLE;
    /**
     * Set when the range bar is dragged; the next resume restarts from the new selected start.
     */
    private boolean seekPending = false;
    /**
     * Set when the player reports an error or setDataSource or prepare throws IOException; while
     * true, range-bar changes are ignored and previewClip shows a failure message instead of
     * exporting.
     */
    private boolean playError = false;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_choose_music;
    }

    private void loadMusic() {
        new LoadMusicTask().execute();
    }

    public static ChooseMusicFragment newInstance() {
        Bundle args = new Bundle();
        ChooseMusicFragment fragment = new ChooseMusicFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Pauses any playing preview, then exports the selection with the "temp" prefix, so the output
     * name is "temp1" followed by the source extension.
     */
    private void previewClip() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
        }
        if (playError) {
            Toast.makeText(requireContext(), getString(R.string.msg_file_failed), Toast.LENGTH_SHORT).show();
            return;
        }

        exportClip("temp");
    }

    /**
     * Shows the play icon and marks the state as paused even when the player had already stopped
     * by itself; does nothing without a player.
     */
    private void pausePlayback() {
        if (mediaPlayer == null)
            return;
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }

        playButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
        playState = STATE_PAUSED;
    }

    private void startPlayback() {
        playState = STATE_PLAYING;

        int min = trimSeekBar.getSelectedMinValue() / 1000;
        int max = trimSeekBar.getSelectedMaxValue() / 1000;
        // Both ends are truncated to whole seconds first: 2100 ms and 2900 ms both give 2, so the
        // difference is 0 and only the error toast appears; 2500 ms and 3400 ms give 2 and 3, so
        // playback is set up.
        int durationCheck = max - min;
        if (durationCheck > 0) {
            try {
                // A new player is built here each time; stopPlayback has already released the
                // previous one when playMusicAt calls this.
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(currentMusic.getPath());
                mediaPlayer.prepare();
                mediaPlayer.setOnPreparedListener(mp -> {
                    playError = false;
                    AppLog.log("xxx onPrepare: 111");
                    mp.start();
                    mp.seekTo(trimSeekBar.getSelectedMinValue());
                });
                mediaPlayer.setOnCompletionListener(mp -> {
                    AppLog.log(" onComplelteeeeeeeeee");
                    playButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                    playState = STATE_IDLE;
                });
                // Returning false from the error listener lets MediaPlayer go on to call the
                // completion listener, which resets the icon and the state to idle.
                mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                    AppLog.log("xxx onError: 111");
                    playError = true;
                    Toast.makeText(getContext(), getString(R.string.can_not_play_this_file), Toast.LENGTH_SHORT).show();
                    return false;
                });
                playButton.setImageResource(R.drawable.ic_pause_black_24dp);
            } catch (IOException e) {
                AppLog.log("xxx onIOExeption");
                playError = true;
                Toast.makeText(getContext(), getString(R.string.can_not_play_this_file), Toast.LENGTH_SHORT).show();
            }
        } else {
            playState = STATE_IDLE;
            AppToaster.makeText(getContext(), getString(R.string.time_fail), AppToaster.ERROR, Toast.LENGTH_SHORT).show();
        }
        // The handler is created once and reused; its runnable runs on the main thread, so it can
        // update the play button.
        if (handler == null) {
            // polls the playback position every second
            handler = new Handler();
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer != null) {
                    try {
                        // Pauses one second before the selected end: with a maximum of 30000 ms,
                        // playback pauses once the position reaches 29000 ms. Since the check runs
                        // once a second, the pause can come up to a second later than that.
                        if (mediaPlayer.getCurrentPosition() >= trimSeekBar.getSelectedMaxValue() - 1000) {
                            // playing ends
                            playButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                            needsSeekToStart = true;
                            mediaPlayer.pause();
                            playState = STATE_PAUSED;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Reposts itself every second; only onDestroy removes these callbacks.
                handler.postDelayed(this, 1000);
            }
        }, 1000);
    }

    /**
     * After a range drag the selection is checked again and playback restarts from its new start;
     * a selection under one whole second leaves the player paused and shows an error.
     */
    private void resumePlayback() {
        if (mediaPlayer == null)
            return;
        if (seekPending) {
            int min = trimSeekBar.getSelectedMinValue() / 1000;
            int max = trimSeekBar.getSelectedMaxValue() / 1000;
            int durationCheck = max - min;
            if (durationCheck < 1) {
                AppToaster.makeText(getContext(), getString(R.string.time_fail), AppToaster.ERROR, Toast.LENGTH_SHORT).show();
                return;
            }

            mediaPlayer.start();
            mediaPlayer.seekTo(trimSeekBar.getSelectedMinValue());
            seekPending = false;
        } else {
            mediaPlayer.start();
        }

        // Set when the poll paused at the selection end, so resuming plays again from the selected
        // start rather than past the end.
        if (needsSeekToStart) {
            needsSeekToStart = false;
            mediaPlayer.seekTo(trimSeekBar.getSelectedMinValue());
        }
        playButton.setImageResource(R.drawable.ic_pause_black_24dp);
        playState = STATE_PLAYING;
    }

    /**
     * Stops, resets and releases the player and nulls the field, so the next startPlayback must
     * build a new one; the icon and the state are reset even when no player exists.
     */
    private void stopPlayback() {
        playState = STATE_IDLE;
        playButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
        if (mediaPlayer == null)
            return;
        try {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the done item and returns true in every case, so the click is consumed. With no
     * music loaded it just leaves; with no track picked it shows an error; otherwise it stores
     * whole-second trim values and previews only when the span is positive.
     */
    private boolean confirmSelection() {
        if (searchView != null) {
            searchView.clearFocus();
        }
        if (allMusic == null || allMusic.size() == 0) {
            getFragmentManager().popBackStack();
            return true;
        }
        if (currentPath == null) {
            AppToaster.makeText(getContext(), getString(R.string.you_not_add_music), AppToaster.ERROR, Toast.LENGTH_SHORT).show();
        } else {
            trimStart = trimSeekBar.getSelectedMinValue();
            trimEnd = trimSeekBar.getSelectedMaxValue();

            trimStart = trimStart / 1000;
            trimEnd = trimEnd / 1000;
            trimDuration = trimEnd - trimStart;
            if (trimDuration > 0) {
                previewClip();
            } else {
                AppToaster.makeText(getContext(), getString(R.string.time_fail), AppToaster.ERROR, Toast.LENGTH_SHORT).show();
            }
        }
        return true;
    }

    /**
     * Hides the no-audio text when displayedMusic has items and shows it when it is empty.
     */
    private void updateEmptyView() {
        if (displayedMusic == null)
            return;
        if (displayedMusic.size() > 0) {
            noAudioText.setVisibility(View.GONE);
        } else {
            noAudioText.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasMusic() {
        return displayedMusic != null && displayedMusic.size() > 0;
    }

    /**
     * Next and previous first find currentPath in displayedMusic, because a search can change the
     * list while mCurrentIndex stays the same. They then step and set the state to idle so
     * playMusicAt loads the new track; play only toggles the current one.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_next:
                if (displayedMusic.size() > 0) {
                    for (int k = 0; k < displayedMusic.size(); k++) {
                        // equals is called on currentPath, so these branches need a track to have
                        // been picked first.
                        if (currentPath.equals(displayedMusic.get(k).getPath())) {
                            mCurrentIndex = k;
                        }
                    }
                    playState = STATE_IDLE;
                    // Next wraps around: from the last of five tracks, index 4, it goes to 0.
                    if (mCurrentIndex < displayedMusic.size() - 1) {
                        mCurrentIndex = mCurrentIndex + 1;
                    } else {
                        mCurrentIndex = 0;
                    }
                    currentPath = displayedMusic.get(mCurrentIndex).getPath();
                    playMusicAt(mCurrentIndex);
                }
                break;
            case R.id.iv_play:
                playMusicAt(mCurrentIndex);
                break;
            case R.id.iv_previous:
                if (displayedMusic.size() > 0) {
                    for (int k = 0; k < displayedMusic.size(); k++) {
                        if (currentPath.equals(displayedMusic.get(k).getPath())) {
                            mCurrentIndex = k;
                        }
                    }
                    playState = STATE_IDLE;
                    if (mCurrentIndex > displayedMusic.size() - 1) {
                        mCurrentIndex = 0;
                    } else {
                        // Previous does not wrap: at index 0 it stays at 0 and loads the first
                        // track again.
                        if (mCurrentIndex > 0) {
                            mCurrentIndex = mCurrentIndex - 1;
                        }
                    }
                    currentPath = displayedMusic.get(mCurrentIndex).getPath();
                    AppLog.log("xxx path: " + currentPath);
                    playMusicAt(mCurrentIndex);
                }
                break;
        }
    }

    /**
     * Releases the player and removes every pending poll, so the repeating runnable stops running
     * once the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        AppLog.log("dessssssssssssssss troy");
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        pausePlayback();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.logWithTag("xxx", " onResume  ");
        if (showAddMusicHint) {
            Toast.makeText(getContext(), getString(R.string.add_music), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Replaces any previous menu with the search menu; back pops this fragment, done runs
     * confirmSelection, and setupSearchView connects the search item.
     */
    @Override
    public void setupToolbar() {
        super.setupToolbar();
        getToolbar().getMenu().clear();
        getToolbar().inflateMenu(R.menu.menu_search_song);
        getToolbar().setNavigationIcon(R.drawable.ic_back);
        getToolbar().setNavigationOnClickListener(view -> getFragmentManager().popBackStack());
        getToolbar().getMenu().findItem(R.id.item_done).setOnMenuItemClickListener(item -> confirmSelection());
        setupSearchView(getToolbar());

    }

    @Override
    public void initViews() {
        // SOFT_INPUT_ADJUST_RESIZE makes the window resize when the soft keyboard opens for the
        // search field.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        imageLoader = ImageLoader.getInstance(getContext());
        // The adapter is built over displayedMusic before loading starts; LoadMusicTask later
        // fills that list and notifies the adapter.
        musicAdapter = new MusicAdapter(getContext(), displayedMusic, this);
        musicList = findViewById(R.id.rvMusicList);
        musicList.setHasFixedSize(true);
        musicList.setLayoutManager(new LinearLayoutManager(getContext()));
        musicList.setAdapter(musicAdapter);
        noAudioText = findViewById(R.id.tv_no_audio);
        nextButton = findViewById(R.id.iv_next);
        previousButton = findViewById(R.id.iv_previous);
        playButton = findViewById(R.id.iv_play);
        addMusicText = findViewById(R.id.tv_add_music);
        songNameText = findViewById(R.id.tv_name_song);
        trimSeekBar = findViewById(R.id.rangeSeekbar);
        contentView = findViewById(R.id.lnView);

        nextButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);

        // Loading starts last, after the adapter and the no-audio text that LoadMusicTask updates
        // are bound.
        loadMusic();
    }

    /**
     * Rebuilds displayedMusic from allMusic by name; called with the query on submit and with an
     * empty string when the search closes.
     */
    private void filterMusic(String searchText) {
        displayedMusic = FileUtils.filterByName(allMusic, searchText);
        musicAdapter.setData(displayedMusic);
    }

    /**
     * Deletes any earlier file with the same output name, then builds an FFmpeg-style argument
     * list that seeks to the start second and keeps trimDuration seconds. A span under one whole
     * second only shows a toast.
     */
    private void exportClip(String type) {
        mOutputMusic = buildOutputFile(type + "1", FileUtils.getExtension(currentPath).toLowerCase());

        int min = trimSeekBar.getSelectedMinValue();
        int max = trimSeekBar.getSelectedMaxValue();

        int start = min / 1000;
        int end = max / 1000;
        trimDuration = end - start;
        if (trimDuration > 0) {

            String[] command;
            // FLAC input gets no stream or codec flags; other inputs keep only the audio streams
            // with 0:a and copy them without re-encoding.
            if (currentPath.contains(".flac")) {
                command = new String[]{"-i", currentPath, "-ss", "" + start, "-t", String.valueOf(trimDuration), mOutputMusic};
            } else {
                command = new String[]{"-i", currentPath, "-ss", "" + start, "-t", String.valueOf(trimDuration), "-map", "0:a", "-c", "copy", mOutputMusic};
            }

            // The fragment pops first, then the choose_music broadcast carries both the argument
            // list and the output path.
            getFragmentManager().popBackStack();

            getContext().sendBroadcast(new Intent("choose_music").putExtra("command", command).putExtra("path_music", mOutputMusic));
        } else {
            Toast.makeText(getContext(), getString(R.string.time_fail), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * When idle, loads the track at position and clamps it to the last index: with 3 tracks, any
     * position of 2 or more becomes 2. It then resets the range bar, replaces the player and
     * starts it.
     */
    public void playMusicAt(int position) {

        if (playState == STATE_PLAYING) {
            pausePlayback();
        } else if (playState == STATE_PAUSED) {
            resumePlayback();
        } else {
            mCurrentIndex = position;
            if (mCurrentIndex >= displayedMusic.size() - 1) {
                mCurrentIndex = displayedMusic.size() - 1;
            }
            currentMusic = displayedMusic.get(mCurrentIndex);
            songNameText.setText(currentMusic.getTitle());

            // The bar spans the whole track in milliseconds, with the whole track selected; the
            // duration is cast to int.
            trimSeekBar.setRangeValues(0, (int) currentMusic.getDurationMs());
            trimSeekBar.setSelectedMinValue(0);
            trimSeekBar.setSelectedMaxValue((int) currentMusic.getDurationMs());
            // Dragging marks a pending seek and pauses. Playback waits for the play button; the
            // toast only warns when the span truncates to 0 seconds.
            trimSeekBar.setOnRangeSeekBarChangeListener((bar, minValue, maxValue) -> {
                if (playError)
                    return;
                seekPending = true;
                pausePlayback();

                int min = trimSeekBar.getSelectedMinValue() / 1000;
                int max = trimSeekBar.getSelectedMaxValue() / 1000;
                int durationCheck = max - min;

                if (durationCheck == 0) {
                    AppToaster.makeText(getContext(), getString(R.string.time_fail), AppToaster.ERROR, Toast.LENGTH_SHORT).show();
                }
            });

            stopPlayback();
            startPlayback();
        }
    }


    /**
     * Filters only when the query is submitted; text changes are consumed without filtering.
     * Closing shows the whole list again and returns false, so the SearchView still clears and
     * collapses as it normally does.
     */
    private void setupSearchView(Toolbar toolbar) {
        searchView = (SearchView) toolbar.getMenu().findItem(R.id.item_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                filterMusic(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return true;
            }
        });
        searchView.setOnCloseListener(() -> {
            AppLog.log("xxxxxxxxxxxxxxxxxxxxxxx " + displayedMusic.size());
            filterMusic("");
            return false;
        });
    }

    /**
     * Setting the state to idle makes playMusicAt load the tapped track even while another is
     * playing; the player panel is shown on the first tap.
     */
    @Override
    public void onItemClick(int position) {
        mCurrentIndex = position;
        currentPath = displayedMusic.get(position).getPath();
        playState = STATE_IDLE;
        playMusicAt(mCurrentIndex);
        if (contentView.getVisibility() == View.GONE) {
            contentView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Creates the music folder if needed and deletes any existing file at the target, so each
     * export writes to a fresh path; name and extension are joined with no separator added.
     */
    private String buildOutputFile(CharSequence name, String extension) {
        File root = StorageUtils.MUSIC_FOLDER;
        root.mkdirs();
        File outputFile = new File(root, name + extension);
        if (outputFile.exists()) {
            StorageUtils.deleteFile(outputFile);
        }
        return outputFile.getAbsolutePath();
    }

    /**
     * Reads the music in the background, then fills allMusic and displayedMusic in place and
     * updates the empty view on the main thread, where the adapter reads them.
     */
    private class LoadMusicTask extends AsyncTask<Void, Void, List<MusicModel>> {
        @Override
        protected List<MusicModel> doInBackground(Void... params) {
            // Runs off the main thread; requireContext throws IllegalStateException if the
            // fragment is no longer attached.
            return FileUtils.getAllMusic(requireContext());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressBar != null)
                progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(List<MusicModel> result) {
            super.onPostExecute(result);
            // Clearing before adding makes a reload replace the previous results instead of
            // appending to them.
            allMusic.clear();
            allMusic.addAll(result);
            displayedMusic.clear();
            displayedMusic.addAll(allMusic);
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            musicAdapter.notifyDataSetChanged();
            updateEmptyView();
        }
    }
}
