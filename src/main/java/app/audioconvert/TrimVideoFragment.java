/*
 * Runs a video editing screen with three tabs: trimming a range, turning a range into a GIF, and
 * laying a chosen music track over the video. initialize reads the launch arguments, binds the
 * views, wires the video player callbacks, loads the frame timeline, registers a broadcast
 * receiver and builds the tabs. Each tab selection writes the tab position into both currentMode,
 * which steers playback, and selectedTab, which steers saving. In the music tab a separate
 * MediaPlayer plays the track, kept in step with the video by the player callbacks, the seek bar
 * handler and the musicStartedByPrepare and videoEnded flags. Saving checks the range or the
 * music, asks for a file name, builds an FFmpeg argument array and hands it to ConvertService,
 * while commands arriving with the chosen-music broadcast run here through FFmpeg before the track
 * is prepared.
 */
package app.audioconvert;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import app.video.editor.adapter.TrimPagerAdapter;
import app.video.editor.database.ConvertHistoryDb;
import app.save.SaveTask;
import app.video.editor.helper.ResolutionFormatter;
import app.listener.ActionListener;
import app.util.AppLog;
import app.util.AppPreferences;
import app.util.FileUtils;
import app.video.editor.util.MediaScanner;
import app.util.toast.AppToaster;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

import com.bsoft.core.t;
import com.renvito.videoeditor.activity.MainActivity;
import com.renvito.videoeditor.custom.CustomViewPager;
import com.renvito.videoeditor.custom.adapter.SpinnerArrayAdapter;
import com.renvito.videoeditor.custom.nicevideoplayer.NiceVideoPlayer;
import com.renvito.videoeditor.custom.nicevideoplayer.PlayerController;
import com.renvito.videoeditor.model.VideoModel;
import com.renvito.videoeditor.service.ConvertService;
import com.renvito.videoeditor.video.VideoControllerView;
import com.renvito.videoeditor.video.VideoTimelineView;
import com.google.android.material.tabs.TabLayout;
import com.halilibo.bettervideoplayer.BetterVideoCallback;
import com.halilibo.bettervideoplayer.BetterVideoPlayer;
import com.videoeditor.photoeditor.videomaker.free.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Only some of the implemented callbacks do work: the seek bar, click, MediaPlayer prepared and
 * completion, and ActionListener name-dialog methods. The controller, timeline and player-state
 * callbacks further down have empty bodies, apart from onDragFinished clearing draggingTimeline.
 */
public class TrimVideoFragment extends BaseFragment implements VideoControllerView.VideoControllerListener, ActionListener,
        PlayerController.ControlListener, NiceVideoPlayer.StateListener, SeekBar.OnSeekBarChangeListener,
        View.OnClickListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    /**
     * The TYPE_* and MODE_* values must stay equal to each other and to the tab order set up in
     * initTabs (0 trim, 1 GIF, 2 music). The same tab.getPosition() value is stored into both currentMode
     * and selectedTab, so renumbering one set alone would split the two.
     */
    private static final int TYPE_TRIM = 0;
    private static final int TYPE_GIF = 1;
    private static final int TYPE_MERGE_AUDIO = 2;
    /**
     * Upper bound of the two volume sliders and the value the save dialog is set to on success.
     * Because it is 100, a slider position divides by 100 into a volume fraction, for example 55
     * becomes 0.55.
     */
    private static final int MAX_PROGRESS = 100;
    private static final int MODE_TRIM = 0;
    private static final int MODE_GIF = 1;
    private static final int MODE_AUDIO = 2;

    private TextView titleLabel;
    /**
     * The single video player on screen. onDestroy releases it and sets it to null, which is why
     * most callbacks check it before use.
     */
    private BetterVideoPlayer videoPlayer;
    /**
     * Overlay play/pause icon, faded out by scheduleHideControls and faded back in by
     * showPlayButton.
     */
    ImageView playButton;
    /**
     * Created lazily by scheduleHideControls. Clearing all its callbacks cancels a pending
     * fade-out.
     */
    private Handler hideControlsHandler;

    private EditText fileNameInput;

    private TextView startTimeText;
    private TextView endTimeText;
    private VideoTimelineView timelineView;

    /**
     * Horizontal dialog whose percentage is fed by runFfmpegWithOutput's onProgress. It cannot be
     * dismissed by back or outside taps, only by its cancel button, which runs cancelConvert.
     */
    private ProgressDialog convertProgressDialog;
    private Spinner resolutionSpinner;
    private SpinnerArrayAdapter<String> resolutionAdapter;
    /**
     * Shared FFmpeg runner used both for the music preparation command and for
     * runFfmpegWithOutput. It throws FFmpegCommandAlreadyRunningException if a second command
     * starts while one runs.
     */
    private FFmpeg ffmpegRunner;

    /**
     * Source video; its path feeds the player, timeline and every command. Its duration string is
     * parsed as a number and divided by 1000 to get seconds in the progress calculation.
     */
    private VideoModel videoModel;
    private ConvertHistoryDb historyDb;
    /**
     * Source size as "WxH", split on "x"; for example "1280x720" gives outputWidth 1280 and
     * outputHeight 720.
     */
    private String videoResolution;

    private AlertDialog.Builder saveDialogBuilder;
    private AlertDialog saveDialog;
    private ImageView resolutionDropdown;
    private TextView resolutionPreview;
    private TextView fastConvertLabel;
    private ImageView fastRadio;
    private ImageView slowRadio;
    /**
     * True builds a stream-copy trim command (-c copy) with no scaling. False re-encodes with a
     * scale filter taken from scaleSize.
     */
    private boolean fastConvert = true;
    /**
     * FFmpeg scale value in "W:H" form. It is reset to null on each save dialog opening, set by
     * the resolution spinner, and falls back to outputWidth:outputHeight in startConvert.
     */
    private String scaleSize;

    /**
     * Selects the music-tab command in startConvert. When true, the music track is filtered by
     * musicVolume and the video stream is copied. When false, the original audio and the music are
     * mixed with amix, each with its own volume.
     */
    private boolean silentVideo = false;
    /**
     * Name dialog used for GIF and music saves. The name comes back through onNameEntered,
     * onNameEmpty, onNameInvalid or onDialogClose.
     */
    private SaveTask saveTask;

    /**
     * Formats the current time as yyyyMMdd_HHmmss for default file names. The fixed Locale.US
     * keeps the digits and pattern independent of the device locale.
     */
    private SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
    /**
     * Set by onPrepared(MediaPlayer) and cleared by onStarted or preparePlayer. While it is set,
     * the progress callback also pauses the music once the video passes the track length.
     */
    private boolean musicStartedByPrepare = false;
    /**
     * Null until the first startConvert, which first stores the save directory and then the full
     * output file path. cancelConvert deletes whatever file this names.
     */
    private String outputPath = null;
    private String videoScope = null;
    /**
     * Set from the choose_music broadcast before its command runs. A null value makes the
     * music-tab save item refuse with a toast.
     */
    private String musicPath = null;
    /**
     * Video and music volumes in 0..1, taken from the sliders. They are applied live to the
     * players and written into the FFmpeg volume filters on save.
     */
    private float videoVolume = 1f;
    private float musicVolume = 1f;

    private int currentMode = MODE_TRIM;
    private long startTimeMs = 0;
    private long endTimeMs = 0;
    /**
     * False only after the delayed fade-out in scheduleHideControls has started; showPlayButton
     * sets it back to true.
     */
    private boolean controlsVisible = true;
    /**
     * Makes the short-range toast appear once per drop below 1000. It is re-armed only after the
     * range grows back to 1000 or more.
     */
    private boolean warned = false;

    /**
     * Every call cancels any pending fade and starts a new 2000 ms countdown, so repeated taps
     * keep the icon up. For example, taps at 0 s and 1.5 s hide it at 3.5 s. The fade starts from
     * full alpha, and PlayButtonHideListener is attached to the animation's end.
     */
    private void scheduleHideControls() {
        if (hideControlsHandler == null) {
            hideControlsHandler = new Handler();
        } else {
            hideControlsHandler.removeCallbacksAndMessages(null);
        }
        hideControlsHandler.postDelayed(() -> {
            controlsVisible = false;
            playButton.animate().cancel();
            playButton.setAlpha(1f);
            playButton.setVisibility(View.VISIBLE);
            playButton.animate().alpha(0f).setInterpolator(new DecelerateInterpolator())
                    .setListener(new PlayButtonHideListener(this)).start();
        }, 2000);
    }

    /**
     * A fresh dialog is built on every call and starts at 0 percent; its only exit besides success
     * or failure dismissal is the cancel button.
     */
    private void showSaveProgressDialog() {
        convertProgressDialog = new ProgressDialog(getContext());
        convertProgressDialog.setCancelable(false);
        convertProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        convertProgressDialog.setTitle(getString(R.string.progress_dialog_saving));
        convertProgressDialog.setProgress(0);
        convertProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel),
                (dialog, which) -> cancelConvert());
        convertProgressDialog.show();
    }

    /**
     * Replaces any earlier music player: it is stopped, reset and released before a new one is
     * made for musicPath.
     */
    private void preparePlayer() {
        // The flag is cleared so that one left over from the previous music cannot swallow the
        // next start of the video.
        musicStartedByPrepare = false;

        if(audioPlayer != null){
            audioPlayer.stop();
            audioPlayer.reset();
            audioPlayer.release();
            audioPlayer = null;
        }

        try {
            audioPlayer = new MediaPlayer();
            audioPlayer.setDataSource(musicPath);
            // prepare() is synchronous and blocks the calling thread until the track is ready. If
            // it or setDataSource throws, the exception is only printed and the listeners below
            // are never attached.
            audioPlayer.prepare(); // might take long! (for buffering, etc)
            audioPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    AppLog.log(" onError mediaplayer");
                    // Returning false from a MediaPlayer error listener makes the player go on to
                    // call its OnCompletionListener, here onCompletion(MediaPlayer), which only
                    // logs.
                    return false;
                }
            });
            audioPlayer.setOnPreparedListener(this);
            audioPlayer.setOnCompletionListener(this);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 0 opens the editor for trimming; any other value opens it for GIF, through the button text
     * here and the initial tab in initTabs.
     */
    private int actionType = 0;
    /**
     * Source length from the arguments, used as the seek bar maximum (cast to int) and the initial
     * end-time label.
     */
    private long videoDurationMs = 0;
    /**
     * Passed to ResolutionFormatter when building the list of sizes offered in the save dialog.
     */
    private boolean is3gpVideo = false;
    /**
     * Reads every launch argument first, then binds views. The resolution is split and parsed
     * before the videoModel check, so "video_resolution" must be present in "WxH" form or split or
     * parseInt throws. With no video model, the fragment pops itself off the back stack and
     * returns before any view is bound.
     */
    public void initViews() {
        // Stops the keyboard from resizing the layout while editing. onDestroy and a successful
        // save set ADJUST_RESIZE again.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        historyDb = ConvertHistoryDb.getInstance(getContext());
        actionType = getArguments().getInt("actrion");
        videoModel = getArguments().getParcelable("video_model");
        videoResolution = getArguments().getString("video_resolution");
        videoScope = getArguments().getString("video_scope");
        silentVideo = getArguments().getBoolean("extra_is_silent_video");
        videoDurationMs = getArguments().getLong("extra_duration");
        is3gpVideo = getArguments().getBoolean("extra_is_3gp_video");

        String[] res = videoResolution.split("x");
        outputWidth = Integer.parseInt(res[0]);
        outputHeight = Integer.parseInt(res[1]);
        AppLog.log("xxx " + videoResolution + "___" + videoScope);

        if (videoModel == null) {
            getFragmentManager().popBackStack();
            return;
        }

        ffmpegRunner = FFmpeg.getInstance(getContext());
        trimButton = (TextView) findView(R.id.tv_trim);
        trimButton.setOnClickListener(view -> {onTrimClicked();});
        timelineView = (VideoTimelineView) findView(R.id.video_timeline);
        playButton = (ImageView) findView(R.id.iv_play);
        playButton.setOnClickListener(this);
        startTimeText = (TextView) findView(R.id.tv_start_time);
        endTimeText = (TextView) findView(R.id.tv_end_time);

        playControlView = findView(R.id.view_control_playing);
        playControlView.setVisibility(View.GONE);

        progressSeekBar = (SeekBar) findView(R.id.seekBar);
        progressSeekBar.setOnSeekBarChangeListener(this);
        // Seek bar positions are video milliseconds, so onProgressChanged can pass a user drag
        // straight to videoPlayer.seekTo.
        progressSeekBar.setMax((int) videoDurationMs);
        // SRC_IN recolours the track and thumb to the accent colour while keeping their shapes.
        progressSeekBar.getProgressDrawable().setColorFilter(
                requireContext().getResources().getColor(R.color.colorAccent),
                PorterDuff.Mode.SRC_IN);

        progressSeekBar.getThumb().setColorFilter(
                requireContext().getResources().getColor(R.color.colorAccent),
                PorterDuff.Mode.SRC_IN);

        endTimeText.setText(FileUtils.formatTime(videoDurationMs));
        // Initial label only; initTabs rewrites it each time the trim or GIF tab is selected.
        if (actionType == 0){
            trimButton.setText(getString(R.string.trim_video));
        }else {
            trimButton.setText(getString(R.string.convert_to_gif));
        }

        trimControlsView = findView(R.id.view);
        addMusicView = findView(R.id.view_add_music1);
        musicControlView = findView(R.id.view_trim1);

        musicPercentText = (TextView) findView(R.id.tv_music_pecent);
        volumePercentText = (TextView) findView(R.id.tv_video_pecent);
        volumeSeekBar = (SeekBar) findView(R.id.seekbar_volume);
        musicSeekBar = (SeekBar) findView(R.id.seekbar_music);
        // Both sliders run 0..100 and start at 100, matching the initial volumes of 1f.
        musicSeekBar.setMax(MAX_PROGRESS);
        volumeSeekBar.setMax(MAX_PROGRESS);
        volumeSeekBar.setProgress(MAX_PROGRESS);
        musicSeekBar.setProgress(MAX_PROGRESS);

        volumeSeekBar.setOnSeekBarChangeListener(this);
        musicSeekBar.setOnSeekBarChangeListener(this);

        // All of these route to onClick. Only iv_play, view_control and view_choose_music have
        // branches there, so taps on the others reach the default branch and do nothing more.
        findView(R.id.view2).setOnClickListener(this);
        findView(R.id.view3).setOnClickListener(this);
        findView(R.id.view_choose_music).setOnClickListener(this);
        findView(R.id.view_control).setOnClickListener(this);
        findView(R.id.view_seekbar).setOnClickListener(this);
    }

    /**
     * Null-safe, so it can be called after onDestroy has released the player.
     */
    private boolean isVideoPlaying() {
        return videoPlayer != null && videoPlayer.isPlaying();
    }

    private boolean areControlsShown() {
        return controlsVisible;
    }

    /**
     * Dims the resolution controls, returns the spinner to its first entry and disables it. The
     * preview shows the current outputWidth x outputHeight. The size matters only on the slow
     * path, because the fast command copies streams without a scale filter.
     */
    private void selectFastConvert() {
        resolutionPreview.setTextColor(getResources().getColor(R.color.white_80pc));
        resolutionDropdown.setImageResource(R.drawable.iv_drop_not_select);
        resolutionSpinner.setSelection(0, false);
        resolutionPreview.setText(outputWidth + "x" + outputHeight);
        fastRadio.setImageResource(R.drawable.ic_radio_button_checked_black_24dp);
        slowRadio.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
        fastConvert = true;
        resolutionSpinner.setEnabled(false);
    }

    /**
     * Enables the spinner so onItemSelected can set outputWidth, outputHeight and scaleSize for
     * the slow command.
     */
    private void selectSlowConvert() {
        fastConvert = false;
        resolutionSpinner.setEnabled(true);
        slowRadio.setImageResource(R.drawable.ic_radio_button_checked_black_24dp);
        fastRadio.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
        resolutionPreview.setTextColor(getResources().getColor(R.color.white));
        resolutionDropdown.setImageResource(R.drawable.ic_arrow_drop_down_black_24dp);
    }

    /**
     * Range length is the handle positions times the video length, each rounded to milliseconds.
     * For example, handles at 0.25 and 0.30 of a 10000 ms video give 3000 - 2500 = 500, below
     * 1000, so only a toast shows. In the music tab the length is fixed at 1000, so playback
     * always toggles.
     */
    private void onPlayClicked() {
        //Check time
        long duration = currentMode == MODE_TRIM || currentMode == MODE_GIF ?
                Math.round(timelineView.getRightProgress() * timelineView.getVideoLength()) - Math.round(timelineView.getLeftProgress() * timelineView.getVideoLength())
                : 1000;
        if (duration < 1000) {
            Toast.makeText(requireContext(), getString(R.string.time_fail), Toast.LENGTH_SHORT).show();
        } else {
            if (videoPlayer != null) {
                videoPlayer.toggle();
            }
        }
    }


    /**
     * Resets outputWidth and outputHeight to the source size, dropping any size an earlier save
     * dialog's spinner chose.
     */
    private void parseResolution() {
        String[] res = videoResolution.split("x");
        outputWidth = Integer.parseInt(res[0]);
        outputHeight = Integer.parseInt(res[1]);
    }

    /**
     * Cancels a pending fade-out and fades the icon in from transparent. The animator listener is
     * set to null so a leftover hide listener does not run at the end of this fade.
     */
    private void showPlayButton() {
        if (hideControlsHandler != null) {
            hideControlsHandler.removeCallbacksAndMessages(null);
        }
        controlsVisible = true;
        playButton.animate().cancel();
        playButton.setAlpha(0f);
        playButton.setVisibility(View.VISIBLE);
        playButton.animate().alpha(1f).setListener(null).setInterpolator(new DecelerateInterpolator()).start();

    }

    /**
     * The handles are turned into whole seconds by rounding milliseconds / 1000. For example, 0.1
     * and 0.35 of a 60000 ms video give 6 and 21, so 15 seconds. Trim needs at least 1 second and
     * GIF 1 to 20 seconds; the music tab skips these checks. Returns true on every path.
     */
    private boolean onTrimClicked() {

        if (selectedTab == TYPE_GIF || selectedTab == TYPE_TRIM) {
            int startTime = Math.round(timelineView.getLeftProgress() * timelineView.getVideoLength() / 1000);
            int endTime = Math.round(timelineView.getRightProgress() * timelineView.getVideoLength() / 1000);

            int duration = endTime - startTime;

            if (selectedTab == TYPE_TRIM) { // trim mode
                if (duration < 1) {
                    AppToaster.makeText(getContext(), getString(R.string.time_fail), AppToaster.ERROR, 2).show();
                    return true;
                }
            } else { // gif mode
                if (duration < 1 || duration > 20) {
                    AppToaster.makeText(getContext(), getString(R.string.not_convert_to_gif), AppToaster.ERROR, 2).show();
                    return true;
                }
            }
        }


        // Trim opens the dialog with fast/slow options. GIF and music use SaveTask, whose name
        // reaches startConvert through onNameEntered.
        if (selectedTab == TYPE_TRIM) {
            showSaveDialog();
        } else if (selectedTab == TYPE_GIF) {
            String fileName = "GIF_" + fileNameFormat.format(System.currentTimeMillis());
            saveTask = new SaveTask(getContext(), this, fileName, getString(R.string.save));
            saveTask.show();
        } else if (selectedTab == TYPE_MERGE_AUDIO) {
            String fileName = "VA_" + fileNameFormat.format(System.currentTimeMillis());
            saveTask = new SaveTask(getContext(), this, fileName, getString(R.string.save));
            saveTask.show();
        }

        // Runs after the dialog is shown, whatever tab was active.
        pauseIfPlaying();
        return true;
    }

    /**
     * "action_pause_video" only pauses. "choose_music" carries an FFmpeg argument array and the
     * track path. musicPath is stored before the command runs because preparePlayer reads it on
     * success. The spinner dialog is only built here and is shown from runFfmpeg's onStart.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                switch (intent.getAction()) {
                    case "action_pause_video":
                        pauseIfPlaying();
                        break;
                    case "choose_music":
                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                        playbackProgressDialog = new ProgressDialog(getContext());
                        playbackProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        playbackProgressDialog.setTitle(R.string.progress_dialog_saving);
                        playbackProgressDialog.setIndeterminate(true);
                        playbackProgressDialog.setCancelable(false);
                        String[] command = intent.getStringArrayExtra("command");
                        musicPath = intent.getStringExtra("path_music");
                        runFfmpeg(command);
                        break;
                }
            }
        }
    };

    private ProgressDialog playbackProgressDialog;

    /**
     * RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app. onDestroy
     * unregisters it.
     */
    private void registerActionReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_pause_video");
        filter.addAction("choose_music");
        ContextCompat.registerReceiver(getContext(), actionReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Autoplay is off, so playback starts only from the play button or onPrepared(MediaPlayer).
     * The callbacks keep the icon, overlay, seek bar and music player in step with the video.
     */
    private void initVideoPlayer() {
        videoUri = Uri.fromFile(new File(videoModel.getPath()));

        videoPlayer = (BetterVideoPlayer) findView(R.id.bvp);
        videoPlayer.setAutoPlay(false);
        videoPlayer.setHideControlPlay(true);
        videoPlayer.setSource(videoUri);
        videoPlayer.setHideControlsOnPlay(true);
        videoPlayer.setBottomProgressBarVisibility(false);
        videoPlayer.enableSwipeGestures(getActivity().getWindow());
        videoPlayer.setCallback(new BetterVideoCallback() {
            @Override
            public void onPlayStateChanged(boolean isPlaying) {
                // Playing shows the pause icon and starts the fade-out countdown. Pausing swaps
                // the icon back and shows it at once.
                playButton.setImageResource(isPlaying ? R.drawable.ic_pause_video : R.drawable.ic_play_video);
                if (isPlaying) {
                    AppLog.log("xxxffff updaeeeeee");
                    scheduleHideControls();
                } else {
                    showPlayButton();
                    AppLog.log("xxxffff updaeeeeee 11111111");
                }
            }

            @Override
            public void onPrepared(BetterVideoPlayer player) {
                AppLog.log("Prepared");
            }

            @Override
            public void onPreparing(BetterVideoPlayer player) {
                AppLog.log("Preparing");
            }

            // Stops the music together with the video; with no music chosen there is nothing to
            // stop.
            @Override
            public void onStopped(BetterVideoPlayer player) {
                AppLog.log(" Stop video ");
                if (audioPlayer == null) {
                    return;
                }
                try {
                    audioPlayer.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // videoEnded tells the next onStarted to restart the music from its beginning. In the
            // music tab the track is rewound at once, and the pause is posted 100 ms later.
            @Override
            public void onCompletion(BetterVideoPlayer player) {
                videoEnded = true;
                Log.e("xxx complete", "compadfafasdf 11111111111");
                if (currentMode == MODE_AUDIO) {
                    videoEnded = true;
                    playButton.setImageResource(R.drawable.ic_play_video);
                    showPlayButton();
                    if (audioPlayer == null) {
                        return;
                    }
                    try {
                        audioPlayer.seekTo(0);
                        new Handler().postDelayed(() -> audioPlayer.pause(), 100);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                } else {
                    playButton.setImageResource(R.drawable.ic_play_video);
                    showPlayButton();
                }
            }

            // Reads and clears videoEnded in one step so only the first start after a completion
            // rewinds the music. For example, the video ends, the user presses play, and the track
            // seeks to 0 and starts. Outside the music tab the video volume is forced back to 1,
            // so the music-tab slider does not affect trimming previews.
            @Override
            public void onStarted(BetterVideoPlayer player) {
                final boolean ended = videoEnded;
                videoEnded = false;
                if (currentMode == MODE_AUDIO) {
                    if (player.isPrepared()) {
                        player.setVolume(videoVolume, videoVolume);
                    }
                    AppLog.log("Started");
                    if (audioPlayer == null) {
                        return;
                    }
                    AppLog.log("Started 1111111111");
                    // the music was just started by onPrepared, so it must not be restarted here
                    if(musicStartedByPrepare){
                        musicStartedByPrepare = false;
                        return;
                    }
                    AppLog.log("Started 2222222222");
                    try {
                        if (ended) {
                            AppLog.log("Started 3333333333");
                            audioPlayer.seekTo(0);
                            if (!audioPlayer.isPlaying()) {
                                audioPlayer.start();
                            }
                        } else {
                            AppLog.log("Started 44444444");
                            if (!audioPlayer.isPlaying()) {
                                AppLog.log("Started 55555555");
                                audioPlayer.start();
                            }
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                } else {
                    player.setVolume(1, 1);
                }
            }

            // Pauses the music with the video, but only in the music tab and only if it is
            // playing, so a paused track is not touched.
            @Override
            public void onPaused(BetterVideoPlayer player) {
                AppLog.log("betterVideoplayer Paused");
                if (currentMode == MODE_AUDIO) {
                    if (audioPlayer == null) {
                        return;
                    }
                    try {
                        if (audioPlayer.isPlaying()) {
                            audioPlayer.pause();
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onBuffering(int percent) {
                AppLog.log("Buffering " + percent);
            }

            // Any playback error shows a not-supported toast and leaves the editor.
            @Override
            public void onError(BetterVideoPlayer player, Exception e) {
                AppLog.log("Errorxxx " + e.getMessage());

                AppToaster.makeText(getContext(), getString(R.string.not_support_this_file),
                        AppToaster.ERROR, 3).show();
                getFragmentManager().popBackStack();
            }

            // Only the music tab shows the seek bar and time labels, so they are updated only in
            // that mode.
            @Override
            public void onPositionChanged(int position, BetterVideoPlayer player) {
                if(currentMode == MODE_AUDIO){
                    progressSeekBar.setMax(videoPlayer.getDuration());
                    progressSeekBar.setProgress(videoPlayer.getCurrentPosition());
                    endTimeText.setText((FileUtils.formatTime(videoPlayer.getDuration())));
                    startTimeText.setText((FileUtils.formatTime(position)));
                    progressSeekBar.setProgress(position);
                }
            }

            @Override
            public void onToggleControls(BetterVideoPlayer player, boolean isShowing) {
            }
        });

        // Called repeatedly during playback with the video position in milliseconds.
        videoPlayer.setProgressCallback((position, duration) -> {
            AppLog.log("posssssssss    "+position);
            if (currentMode == MODE_AUDIO) {
                if (audioPlayer == null) {
                    return;
                }
                // Once the video position passes the music length, the music is paused, but only
                // while musicStartedByPrepare is still set.
                if (musicStartedByPrepare && position >= audioPlayer.getDuration()) {
                    AppLog.log("video longer than media");
                    if (audioPlayer.isPlaying()) {
                        AppLog.log("video longer than media 11111111");

                        audioPlayer.pause();
                    }
                }
            }

            else {
                // In trim and GIF modes this turns the selected range into a loop point. For
                // example, with handles at 2000 and 5000 ms, reaching 5000 pauses the video and
                // seeks back to 2000.
                long leftProgress = Math.round(timelineView.getLeftProgress() * timelineView.getVideoLength());
                long rightProgress = Math.round(timelineView.getRightProgress() * timelineView.getVideoLength());

                // stop at the end of the selected range and jump back to its start
                if (position >= rightProgress && videoPlayer.isPrepared() && videoPlayer.isPlaying()) {
                    videoPlayer.pause();
                    videoPlayer.seekTo((int) leftProgress);
                }
            }

        });
    }

    /**
     * True from the first timeline move until onDragFinished.
     */
    private boolean draggingTimeline = false;
    /**
     * Every handle move pauses playback, may warn about a short range, seeks the video to the left
     * handle for a preview and shows the play icon.
     */
    private void initTimeline() {
        timelineView.clearFrames();
        timelineView.setVideoPath(videoModel.getPath());
        timelineView.setOnProgressChangeListener((type, left, right) -> {
            draggingTimeline = true;
            startTimeMs = left;
            endTimeMs = right;

            if(videoPlayer == null) return;
            if(videoPlayer.isPlaying()){
                videoPlayer.pause();
            }
            AppLog.log("xxx right: " + right+ "___" + left);
            // Example: moving the handles to 600 ms apart toasts once. Further moves under 1000
            // stay silent, and widening to 1000 or more re-arms the warning.
            if(right - left < 1000 && !warned){
                warned = true;
                Toast.makeText(requireContext(), getString(R.string.time_video_failed), Toast.LENGTH_SHORT).show();
            } else if (right - left >= 1000) {
                warned = false;
            }

            videoPlayer.seekTo(Math.round(timelineView.getLeftProgress() * timelineView.getVideoLength()));

            showPlayButton();
        });

        // Only the trim editor checks the timeline length. A length of 0 or less toasts and
        // broadcasts action_back_video_editor.
        if (actionType == 0){

            if(timelineView.getVideoLength() <= 0){
                AppLog.log("xxxxxxxxxxxxxxxaaaaaaaaaa");
                AppToaster.makeText(getContext(), getString(R.string.not_support_this_file), AppToaster.ERROR, 0).show();
                getContext().sendBroadcast(new Intent("action_back_video_editor"));
            }
        }

    }


    private SeekBar progressSeekBar;
    private Handler uiHandler;

    /**
     * Runs an FFmpeg command in this process and updates convertProgressDialog. When logOutputOnly
     * is set, progress is ignored and success only passes FFmpeg's output to FileUtils.logOutput.
     */
    private void runFfmpegWithOutput(final String[] command, final String outputPath, final String newVideoName, final boolean logOutputOnly) {

        try {

            ffmpegRunner.execute(command, new FFmpegExecuteResponseHandler() {
                @Override
                public void onStart() {
                    AppLog.log("xxx starttttttttttttt");

                }

                @Override
                public void onFinish() {
                    AppLog.log("aaaaaaaaaa");
                }

                @Override
                public void onProgress(String s) {
                    if(logOutputOnly) return;
                    // A cancel flag found while output is still arriving kills the running
                    // process.
                    if(convertCancelled){
                        if(ffmpegRunner.isFFmpegCommandRunning()) {
                            ffmpegRunner.killRunningProcesses();
                        }
                    }
                    // The music tab divides the parsed time by the video length in seconds, and
                    // trim and GIF divide by trimDurationSec. For example, a parsed value of 6
                    // with trimDurationSec 15 gives 0.4, so 40 percent. The parsed value is cut to
                    // an int before dividing.
                    float progress = 0;
                    AppLog.log("xxx" + s);
                    try{
                        if(selectedTab == TYPE_MERGE_AUDIO) {
                            progress = (int) FileUtils.getProgressTime(s, Long.parseLong(videoModel.getDuration()));
                            progress = progress / (Float.parseFloat(videoModel.getDuration()) / 1000);
                        } else {
                            progress = (int) FileUtils.getProgressTime(s, trimDurationSec);
                            progress = progress / trimDurationSec;
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    int percent = (int) (progress * 100);
                    AppLog.log("xxx     " + percent);
                    try{
                        // A failed parse leaves progress at 0. Because only values above 0 are
                        // applied, the dialog keeps its last percentage instead of dropping back
                        // to zero.
                        if(convertProgressDialog != null && percent > 0){
                            convertProgressDialog.setProgress(percent);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }

                @Override
                public void onSuccess(final String s) {

                    if(logOutputOnly){
                        AppLog.log("naaaaaaaaaaa  "+s);
                        FileUtils.logOutput(s);
                        return;
                    }
                    if (convertCancelled) {
                        return;
                    }
                    // GIFs are scanned as GIFs and stored in history with type 2 and duration 0.
                    // Trims and music saves are scanned as videos and stored with TYPE_TRIM and
                    // their measured duration.
                    if (selectedTab != TYPE_TRIM && selectedTab != TYPE_MERGE_AUDIO) {
                        MediaScanner.scanGif(getContext(), outputPath, newVideoName);
                        historyDb.insert(newVideoName, outputPath, 0L, String.valueOf(new File(outputPath).length()), 2, "", "");
                    } else {
                        MediaScanner.scanVideo(getContext(), outputPath, newVideoName);
                        String scope = "";
                        // A fast trim keeps the source resolution, so the source string is
                        // recorded. A slow trim records the size the spinner chose.
                        if (selectedTab == TYPE_TRIM) {
                            scope = fastConvert ? videoResolution : outputWidth + "x" + outputHeight;
                        } else {
                            scope = videoResolution;
                        }
                        historyDb.insert(newVideoName, outputPath, FileUtils.getDuration(outputPath), String.valueOf(new File(outputPath).length()), TYPE_TRIM, scope, "");
                    }

                    AppToaster.makeText(getContext(), getString(R.string.save_video_success), AppToaster.ERROR, 1).show();
                    try {
                        // Puts back the keyboard resize mode that initViews turned off.
                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try{
                        convertProgressDialog.setProgress(MAX_PROGRESS);
                        convertProgressDialog.dismiss();
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    // Videos open the studio with 0, GIFs with 2.
                    Bundle bundle = new Bundle();
                    if (selectedTab == TYPE_TRIM || selectedTab == TYPE_MERGE_AUDIO) {
                        bundle.putInt("open_fragment", 0);
                    } else {
                        bundle.putInt("open_fragment", 2);
                    }
                    MyStudioFragment myStudioFragment = new MyStudioFragment();
                    myStudioFragment.setArguments(bundle);
                    replaceFragment(myStudioFragment, container);
                    if (!isPurchased) {
                        t.b();
                    }
                }

                // Dismisses the progress dialog, if any, and toasts; the partial output is left in
                // place.
                @Override
                public void onFailure(String s) {
                    AppLog.log("Failed     " +s);
                    try{
                        if(convertProgressDialog != null){
                            convertProgressDialog.dismiss();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    AppToaster.makeText(getContext(), getString(R.string.can_not_create_file), AppToaster.ERROR, 3).show();
                }

            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
        }

    }


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_trim_video;
    }

    /**
     * Unregistering is wrapped because unregisterReceiver throws IllegalArgumentException for a
     * receiver that is not registered. Both players are stopped, reset, released and set to null,
     * so later callbacks' null checks skip them.
     */
    @Override
    public void onDestroy() {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        try {
            getContext().unregisterReceiver(actionReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(videoPlayer != null){
            videoPlayer.stop();
            videoPlayer.reset();
            videoPlayer.release();
            videoPlayer = null;
        }

        if(audioPlayer != null){
            audioPlayer.stop();
            audioPlayer.reset();
            audioPlayer.release();
            audioPlayer = null;
        }

        super.onDestroy();

    }

    @Override
    public void onPause() {
        super.onPause();

        // Leaving the screen pauses the video and shows the play icon.
        pauseIfPlaying();

    }

    @Override
    public void onStop() {
        super.onStop();
        // Pauses again at onStop without touching the overlay.
        if (videoPlayer != null && videoPlayer.isPlaying()) {
            videoPlayer.pause();
        }
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();

        getToolbar().setNavigationIcon(R.drawable.ic_back);
        // Back returns to the previous fragment in the back stack.
        getToolbar().setNavigationOnClickListener(v -> getFragmentManager().popBackStack());
    }

    /**
     * Runs the command sent with the chosen-music broadcast. onStart shows the dialog built in the
     * receiver. On success the dialog closes, the video returns to 0 and preparePlayer loads the
     * track, after which onPrepared(MediaPlayer) starts both. On failure the dialog closes and no
     * track is prepared.
     */
    private void runFfmpeg(String[] command) {
        try {
            ffmpegRunner.execute(command, new FFmpegExecuteResponseHandler() {
                @Override
                public void onStart() {

                    playbackProgressDialog.show();
                }

                @Override
                public void onFinish() {

                }

                @Override
                public void onProgress(String s) {

                }

                @Override
                public void onSuccess(String s) {
                    AppLog.log("Successs  ad\u0111     "+s);

                    try {
                        if(playbackProgressDialog != null)
                            playbackProgressDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if(videoPlayer != null){
                        videoPlayer.seekTo(0);
                    }
                    preparePlayer();
                }

                @Override
                public void onFailure(String s) {
                    AppLog.log("Failed   " +s);
                    try {
                        if(playbackProgressDialog != null)
                            playbackProgressDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        AppLog.log("onStop mediaplayer");
    }

    /**
     * Starts the music, then applies the slider's musicVolume so a change made before the track
     * loaded is kept, and then starts the video. Each start is wrapped separately so a music
     * failure does not stop the video from starting.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        AppLog.log(" prepare  media  ");
        try {
            // The flag is raised before the music and the video are started. The player callback
            // onStarted then returns early instead of seeking or restarting the music a second
            // time, and clears the flag again.
            musicStartedByPrepare = true;
            mp.start();
            mp.setVolume(musicVolume, musicVolume);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            videoPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onControllerHidden() {

    }

    /**
     * Ends the drag begun in the timeline listener.
     */
    @Override
    public void onDragFinished() {

        draggingTimeline = false;
    }

    @Override
    public void onTimeChanged(long time) {

    }

    @Override
    public void onTimeSelected(long time) {

    }

    /**
     * Handles all three seek bars by view id.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.seekbar_volume:

                // Example: slider at 40 gives a volume of 0.4 for both channels.
                videoVolume = (float) volumeSeekBar.getProgress() / 100;
                volumePercentText.setText(volumeSeekBar.getProgress() + "%");
                if(videoPlayer == null) return;
                try {
                    videoPlayer.setVolume(videoVolume, videoVolume);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }

                break;
            case R.id.seekbar_music:
                // The volume is stored even with no music loaded, so onPrepared(MediaPlayer)
                // applies it later.
                musicVolume = (float) musicSeekBar.getProgress() / 100;

                musicPercentText.setText(musicSeekBar.getProgress() + "%");
                if (audioPlayer == null) {
                    return;
                }
                audioPlayer.setVolume(musicVolume, musicVolume);

                break;

            case R.id.seekBar:
                // Only user drags seek, because the player's own position updates also set this
                // bar's progress.
                if (fromUser) {
                    if(videoPlayer != null) {
                        videoPlayer.seekTo(progress);
                    }
                }


                if(currentMode == MODE_AUDIO && fromUser){
                    if(audioPlayer == null){
                        return;
                    }
                    AppLog.log("xxx position "+ progress);
                    try{
                        // The music follows the drag only while the target is more than 1 s before
                        // the track's end. For example, with a 30000 ms track, dragging to 29500
                        // pauses the music instead of seeking. The music restarts only if the
                        // video is playing.
                        if(progress < audioPlayer.getDuration() - 1000){
                            AppLog.log("xxx seek "+ progress);

                            audioPlayer.seekTo(progress);
                            if(videoPlayer.isPlaying()){
                                if(!audioPlayer.isPlaying()){
                                    audioPlayer.start();
                                }
                            }
                        } else {
                            if(audioPlayer.isPlaying()) {
                                audioPlayer.pause();
                            }
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
                break;
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Taps on the video area: while playing, the icon is shown (if hidden or the video has ended)
     * and the fade timer restarts. While paused, a hidden icon is shown, and a visible one stays
     * as it is.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_play:
                onPlayClicked();
                break;
            case R.id.view_control:
                if (isVideoPlaying()) {
                    if (!areControlsShown() || videoEnded) {
                        AppLog.log("xxx 22222");
                        showPlayButton();
                        scheduleHideControls();
                    } else {
                        AppLog.log("xxx 11111");
                        scheduleHideControls();
                    }
                } else {
                    AppLog.log("xxx 33333");
                    if (areControlsShown()) {
                        return;
                    }
                    showPlayButton();
                }
                break;
            case R.id.view_choose_music:
                openMusicPicker();

                break;
            default:
                break;
        }
    }

    /**
     * Sets videoEnded so the next video start rewinds the music. It pauses the video and adds the
     * music chooser on top of this fragment. The host activity must be MainActivity, or the cast
     * throws ClassCastException.
     */
    private void openMusicPicker() {
        videoEnded = true;
        if (videoPlayer != null) {
            if (videoPlayer.isPlaying()) {
                videoPlayer.pause();
            }
        }
        addFragment(new ChooseMusicFragment(), container);
        ((MainActivity) requireActivity()).showInterstitialAd(false);
    }

    /**
     * Cleared at each startConvert; the FFmpeg progress and success callbacks check it.
     */
    private boolean convertCancelled = false;

    /**
     * Kills any running FFmpeg process, deletes the file named by outputPath and closes the
     * progress dialog.
     */
    private void cancelConvert() {
        convertCancelled = true;
        if (ffmpegRunner.isFFmpegCommandRunning()) {
            ffmpegRunner.killRunningProcesses();
        }

        if (outputPath != null) {
            new File(outputPath).delete();
        }

        if (convertProgressDialog != null) {
            convertProgressDialog.dismiss();
        }
    }


    private TextView musicPercentText;
    private TextView volumePercentText;

    private TextView trimButton;
    private SeekBar volumeSeekBar;
    private SeekBar musicSeekBar;
    /**
     * Music player for the chosen track; null until preparePlayer succeeds in creating one and
     * again after onDestroy.
     */
    private MediaPlayer audioPlayer;
    private View addMusicView;
    private View musicControlView;
    private View trimControlsView;
    private View playControlView;
    private Uri videoUri;
    /**
     * Start as the source size from initViews. The save dialog's spinner overwrites them, and they
     * are used for the preview, the slow scale fallback and the history record.
     */
    private int outputWidth;
    private int outputHeight;
    /**
     * Builds the trim naming dialog afresh each time. It resets fastConvert to true and scaleSize
     * to null so choices from an earlier dialog do not carry over. The size list is a
     * space-separated string of "WxH" entries; for example "1280x720 640x360" gives two spinner
     * items.
     */
    private void showSaveDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_save, null);
        View resolutionContainer = view.findViewById(R.id.view_choose_resolution);
        saveDialogBuilder = new AlertDialog.Builder(getContext());
        saveDialogBuilder.setView(view);
        saveDialog = saveDialogBuilder.create();
        fastConvert = true;
        scaleSize = null;
        fileNameInput = view.findViewById(R.id.edt_file_name);
        fastRadio = view.findViewById(R.id.iv_fast);
        slowRadio = view.findViewById(R.id.iv_slow);
        resolutionSpinner = view.findViewById(R.id.spinner);
        fastConvertLabel= view.findViewById(R.id.tv_fast);
        fastConvertLabel.setText(getContext().getString(R.string.fast) + "(" +
                getContext().getString(R.string.recommend) + ")");

        resolutionPreview = view.findViewById(R.id.tv_preview_resolution);
        resolutionDropdown = view.findViewById(R.id.iv_dropdown);
        parseResolution();
        resolutionPreview.setText(outputWidth + "x" + outputHeight);
        resolutionPreview.setTextColor(getResources().getColor(R.color.white_80pc));
        String resolutionList = ResolutionFormatter.getResolutionList(outputHeight, outputWidth, is3gpVideo);
        final String[] items = resolutionList.split(" ");

        resolutionAdapter = new SpinnerArrayAdapter<>(getContext(), R.layout.item_spinner, items);
        resolutionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        resolutionSpinner.setEnabled(false);
        resolutionSpinner.setAdapter(resolutionAdapter);
        resolutionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                AppLog.log("xxxxxxxxxxxxxx");
                // Example: choosing "640x360" sets outputWidth 640, outputHeight 360 and scaleSize
                // "640:360".
                String[] size = items[position].split("x");
                outputWidth = Integer.parseInt(size[0]);
                outputHeight = Integer.parseInt(size[1]);
                scaleSize = size[0] + ":" + size[1];
                resolutionPreview.setText(size[0] + "x" + size[1]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ((TextView) view.findViewById(R.id.tv_show1)).setText(getString(R.string.stronger_video) + " " +
                getString(R.string.slower_convert));

        view.findViewById(R.id.view_fast_convert).setOnClickListener(v -> selectFastConvert());

        view.findViewById(R.id.view_slow_convert).setOnClickListener(v -> selectSlowConvert());

        view.findViewById(R.id.tv_cancel).setOnClickListener(v -> {
            FileUtils.hideKeyboard(getActivity());
            saveDialog.dismiss();
        });

        // The trimmed name must be non-empty and free of the characters FileUtils.hasInvalidChars
        // rejects. Either failure toasts and leaves the dialog open; otherwise conversion starts
        // and the dialog closes.
        view.findViewById(R.id.tv_ok).setOnClickListener(v -> {
            //Check string
            String fileName = fileNameInput.getText().toString().trim();
            if (TextUtils.isEmpty(fileName)) {
                AppToaster.makeText(getContext(), getString(R.string.name_file_can_not_empty), AppToaster.ERROR, 3).show();
                return;
            }

            if (FileUtils.hasInvalidChars(fileName)) {
                AppToaster.makeText(getContext(), getString(R.string.name_file_can_not_contain_character), AppToaster.ERROR, 3).show();
                return;
            }
            startConvert(fileName);
            saveDialog.dismiss();
        });

        fileNameInput.setInputType(InputType.TYPE_CLASS_TEXT);
        // The default name is "VC_" plus the timestamp. It is fully selected so typing replaces
        // it.
        fileNameInput.setText("VC_" + fileNameFormat.format(System.currentTimeMillis()));
        fileNameInput.setTextColor(Color.WHITE);
        fileNameInput.setSelection(fileNameInput.getText().length());
        fileNameInput.selectAll();
        // Opens the keyboard together with the dialog.
        saveDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        saveDialog.show();

    }

    /**
     * SaveTask callback for GIF and music saves; the resolution argument is not used. The
     * close_keyboard broadcast follows the start of conversion.
     */
    @Override
    public void onNameEntered(String fileName, String resolution) {
        startConvert(fileName);
        getContext().sendBroadcast(new Intent("close_keyboard"));

    }

    @Override
    public void onNameInvalid() {
        AppToaster.makeText(getContext(), getString(R.string.name_file_can_not_contain_character),
                AppToaster.ERROR, 3).show();
    }

    /**
     * Does nothing when no SaveTask has been created yet.
     */
    @Override
    public void onDialogClose() {
        if (saveTask == null) {
            return;
        }
        saveTask.dismiss();
        getContext().sendBroadcast(new Intent("close_keyboard"));
    }

    @Override
    public void onNameEmpty() {
        AppToaster.makeText(getContext(), getString(R.string.name_file_can_not_empty), AppToaster.ERROR, 3).show();
    }

    @Override
    public void onPlayerCompleted() {

    }

    @Override
    public void onControllerShown() {

    }

    @Override
    public void onPlayerReleased() {

    }

    @Override
    public void onPlayerStarted() {

    }

    @Override
    public void onPlayerPaused() {

    }

    /**
     * Order matters. initViews reads videoModel and binds the views that initVideoPlayer and
     * initTimeline use. initTabs comes last because selecting the GIF tab runs setMode, which
     * needs the player, timeline, time label and seek bar.
     */
    @Override
    public void initialize() {
        initViews();
        initVideoPlayer();
        initTimeline();
        registerActionReceiver();
        initTabs();
    }

    /**
     * Same naming flow as the music branch of onTrimClicked; the chosen name reaches startConvert
     * through onNameEntered.
     */
    public void saveMergedAudio() {
        pauseIfPlaying();

        String name = "VA_" + fileNameFormat.format(System.currentTimeMillis());
        saveTask = new SaveTask(getContext(), this, name, getString(R.string.save));
        saveTask.show();

    }

    private View playControlView2;
    /**
     * Range length in whole seconds, set by startConvert in trim and GIF tabs. It is the divisor
     * in onProgress and is sent to the service. A music-tab save keeps whatever value it last had.
     */
    int trimDurationSec = 0;
    private boolean transcoding = false;

    /**
     * The view pager stays hidden with paging off; it only supplies the three tabs through
     * setupWithViewPager. The adapter must provide at least three pages, or getTabAt returns null
     * for the icons.
     */
    public void initTabs() {
        TrimPagerAdapter adapter = new TrimPagerAdapter(getChildFragmentManager());
        final CustomViewPager viewPager = (CustomViewPager) findView(R.id.viewPager);
        viewPager.setVisibility(View.GONE);
        viewPager.setAdapter(adapter);
        viewPager.setPagingEnabled(false);
        TabLayout tabLayout = (TabLayout) findView(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);

        tabLayout.getTabAt(0).setIcon(R.drawable.ic_cut);
        tabLayout.getTabAt(1).setIcon(R.drawable.ic_gift);
        tabLayout.getTabAt(2).setIcon(R.drawable.ic_msic);

        viewPager.setOffscreenPageLimit(2);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Mode changes first, so the seek and pause in setMode run before the views for
                // the new tab are switched.
                setMode(tab.getPosition());

                if (tab.getPosition() == TYPE_MERGE_AUDIO) { // merge audio
                    selectedTab = tab.getPosition();
                    viewPager.setVisibility(View.INVISIBLE);
                    timelineView.setVisibility(View.GONE);
                    trimControlsView.setVisibility(View.VISIBLE);
                    playControlView.setVisibility(View.VISIBLE);
                    trimButton.setVisibility(View.GONE);

                    getToolbar().getMenu().clear();
                    getToolbar().setTitle(getString(R.string.add_music));
                    getToolbar().inflateMenu(R.menu.menu_save);
                    // Without a player or chosen music, it toasts and returns true to consume the
                    // click. Otherwise it pauses and opens the naming dialog.
                    getToolbar().getMenu().findItem(R.id.item_save).setOnMenuItemClickListener(item -> {
                        if (videoPlayer == null || musicPath == null) {
                            AppToaster.makeText(getContext(), getString(R.string.you_not_add_music),
                                    AppToaster.ERROR, 0).show();
                            return true;
                        } else {
                            videoPlayer.pause();
                            saveMergedAudio();
                            return false;
                        }
                    });

                } else { // trim or gif mode
                    if (tab.getPosition() == TYPE_TRIM) {
                        selectedTab = tab.getPosition();
                        trimButton.setText(getString(R.string.trim_video));
                    } else {
                        AppLog.log("xxx index GIF" + tab.getPosition());
                        selectedTab = tab.getPosition();
                        trimButton.setText(getString(R.string.convert_to_gif));
                    }

                    trimButton.setVisibility(View.VISIBLE);

                    viewPager.setVisibility(View.INVISIBLE);
                    timelineView.setVisibility(View.VISIBLE);
                    trimControlsView.setVisibility(View.GONE);
                    playControlView.setVisibility(View.GONE);

                    getToolbar().getMenu().clear();
                    getToolbar().setTitle(getString(R.string.video_editor));

                    // Leaving the music tab pauses the video and rewinds and pauses the music, so
                    // nothing plays under the trim or GIF view.
                    if(videoPlayer != null){
                        if(videoPlayer.isPlaying()) {
                            videoPlayer.pause();
                        }
                    }

                    try{
                        if(audioPlayer != null){
                            if(audioPlayer.isPlaying()){
                                audioPlayer.seekTo(0);
                                audioPlayer.pause();
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // An editor opened for GIF ("actrion" other than 0) starts on the GIF tab.
        if (actionType != 0) {
            // Selecting the GIF tab runs the listener, setting currentMode and selectedTab to 1.
            // The trim tab is not reselected for 0, since both fields already start at 0.
            tabLayout.getTabAt(TYPE_GIF).select();
        }
    }

    /**
     * Set when the video completes or the music picker opens, and read and cleared by the next
     * onStarted.
     */
    private boolean videoEnded = false;

    /**
     * Arguments must hold the keys read in initViews, including "video_resolution" in "WxH" form.
     */
    public static TrimVideoFragment newInstance(Bundle args) {
        TrimVideoFragment fragment = new TrimVideoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private int selectedTab = 0;

    public boolean isFastConvert() {
        return fastConvert;
    }

    /**
     * Shows the play icon only when it actually paused playback.
     */
    public void pauseIfPlaying() {
        if (videoPlayer != null) {
            if (videoPlayer.isPlaying()) {
                videoPlayer.pause();
                showPlayButton();
            }
        }
    }

    /**
     * The music tab starts from the video's beginning, and trim and GIF from the left handle. A
     * pause is posted 100 ms later and applied only if the player is then playing. The time label
     * and seek bar are reset to 0 in every mode.
     */
    private void setMode(int mode) {
        currentMode = mode;
        if(videoPlayer != null){
            if (currentMode == MODE_AUDIO) {
                videoPlayer.seekTo(0);
            } else {
                videoPlayer.seekTo(Math.round(timelineView.getLeftProgress() * timelineView.getVideoLength()));
            }

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (videoPlayer.isPlaying()) {
                        videoPlayer.pause();
                    }
                }
            }, 100);


        }

        startTimeText.setText(FileUtils.formatTime(0L));
        progressSeekBar.setProgress(0);
        showPlayButton();
    }

    /**
     * Builds the output path, checks the range and name, builds the FFmpeg arguments for the
     * active tab and passes them to ConvertService. It does not wait for the result.
     */
    private void startConvert(String newVideoName) {
        convertCancelled = false;

        outputPath = AppPreferences.getInstance().get("local_save_file", String.class, "");
        if (TextUtils.isEmpty(outputPath)) {
            // With no saved folder preference, output goes to a fixed folder under the external
            // storage root, created below if missing.
            outputPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/BsVideoEditor/";
        }
        if (!new File(outputPath).exists()) {
            new File(outputPath).mkdirs();
        }
        String[] command;

        //get start time and end time
        int startTime = 0;
        int endTime = 0;
        if (selectedTab == TYPE_TRIM || selectedTab == TYPE_GIF) {
            // Same rounding as onTrimClicked: handles at 0.1 and 0.35 of 60000 ms give 6 and 21,
            // so trimDurationSec is 15.
            startTime = Math.round(timelineView.getLeftProgress() * timelineView.getVideoLength() / 1000);
            endTime = Math.round(timelineView.getRightProgress() * timelineView.getVideoLength() / 1000);

            trimDurationSec = endTime - startTime;

            if (trimDurationSec < 1) {
                AppToaster.makeText(getContext(), getString(R.string.time_video_failed), AppToaster.ERROR, 0).show();
                return;
            }
        }

        // check filename
        if (selectedTab != TYPE_TRIM && selectedTab != TYPE_MERGE_AUDIO) {
            outputPath = outputPath + newVideoName + ".gif";
        } else {
            outputPath = outputPath + newVideoName + FileUtils.getExtension(videoModel.getPath());
        }

        // An existing file with the same name stops the save with a toast, so nothing is
        // overwritten.
        if (new File(outputPath).exists()) {
            Toast.makeText(getContext(), getString(R.string.name_file_exist), Toast.LENGTH_SHORT).show();
            return;
        }

        if (selectedTab == TYPE_TRIM) {
            if (!fastConvert) { // slow
                if (scaleSize == null) {
                    // Example: with no spinner choice and a 1280x720 source, the filter becomes
                    // scale=1280:720.
                    scaleSize = outputWidth + ":" + outputHeight;
                }
                AppLog.log("xxx size: " + outputWidth + "___" + outputHeight);

                // -ss before -i seeks the input before decoding, and -t limits the output to
                // trimDurationSec seconds.
                command = new String[]{"-ss", "" + startTime, "-i", videoModel.getPath(),
                        "-t", String.valueOf(trimDurationSec), "-async", "-1", "-vf", "scale=" + scaleSize, "-preset", "ultrafast", outputPath};
            } else { // fast
                // -c copy copies the streams without re-encoding. With copying, FFmpeg can only
                // start the cut at a keyframe.
                command = new String[]{"-ss", "" + startTime, "-i", videoModel.getPath(), "-t", String.valueOf(trimDurationSec), "-async", "-1", "-c", "copy", outputPath};
            }
        } else if (selectedTab == TYPE_GIF) { // gif
            // Scales to 480 pixels wide, with -1 keeping the aspect ratio, at 10 frames per
            // second. -y lets FFmpeg overwrite.
            command = new String[]{"-ss", "" + startTime, "-t", "" + trimDurationSec, "-y", "-i", videoModel.getPath(), "-vf", "scale=480:-1", "-r", "10", outputPath};
        } else { // merge audio
            if (silentVideo) {
                // AVI sources get mp3 audio and every other source gets aac, in both music
                // branches.
                String audioCodec = "aac";
                if (videoModel.getPath().contains(".avi")) {
                    audioCodec = "mp3";
                }

                // cut the output at the shorter input when the music is longer than the video
                if (FileUtils.getDuration(musicPath) > Long.parseLong(videoModel.getDuration())) {
                    command = new String[]{"-i", videoModel.getPath(), "-i", musicPath, "-filter:a", "volume=" + musicVolume, "-c:v", "copy",
                            "-c:a", audioCodec, "-shortest", outputPath};
                } else {
                    command = new String[]{"-i", videoModel.getPath(), "-i", musicPath, "-filter:a", "volume=" + musicVolume, "-c:v", "copy",
                            "-c:a", audioCodec, "-strict", "experimental", outputPath};
                }

            }
            else {
                AppLog.log("xxx 22222222 333333");

                String audioCodec = "aac";
                if (videoModel.getPath().contains(".avi")) {
                    audioCodec = "mp3";
                }

                // mix the original sound with the music, each with its own volume
                command = new String[]{"-i", videoModel.getPath(), "-i", musicPath,
                        "-filter_complex", "[0:a]volume=" + videoVolume + "[a0];[1:a]volume=" + musicVolume + "[a1];[a0][a1]amix=inputs=2[a]",
                        "-map", "0:v", "-map", "[a]", "-c:v", "copy", "-c:a", audioCodec, outputPath};
            }
        }


        // Equal to selectedTab for 0 and 1; any other value maps to 2.
        int type = 0;
        if (selectedTab == TYPE_TRIM) {
            type = TYPE_TRIM;
        } else if (selectedTab == TYPE_GIF) {
            type = TYPE_GIF;
        } else {
            type = TYPE_MERGE_AUDIO;
        }

        // The service receives the command with everything it needs to report and record the
        // result. The source duration is parsed here, so a non-numeric duration throws
        // NumberFormatException before the service starts.
        Intent intent = new Intent(getContext(), ConvertService.class)
                .setAction("action_convert")
                .putExtra("extra_command_execute", command)
                .putExtra("extra_video_path", videoModel.getPath())
                .putExtra("extra_video_title", newVideoName)
                .putExtra("extra_new_video_path", outputPath)
                .putExtra("extra_duration", Long.parseLong(videoModel.getDuration()))
                .putExtra("extra_type_convert", type)
                .putExtra("extra_music_path", musicPath)
                .putExtra("extra_duration_destination_file", trimDurationSec);

        requireContext().startService(intent);

    }
}
