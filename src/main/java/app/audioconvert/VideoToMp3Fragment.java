/*
 * Lets the user trim a video on a timeline, preview the range, pick an audio format and bitrate,
 * and start an FFmpeg audio extraction through ConvertService. initViews reads arguments and binds
 * views, then sets up the player and timeline. Popup menus change the shared fields extension,
 * bitrate, isM4a and isAacCopy, and convertVideo reads them to build the command. Saving goes
 * through startSave, a SaveTask name dialog and onNameEntered, then convertVideo. The play button
 * fades in through showControls and fades out through scheduleControlsHide, and both share
 * hideHandler and controlsVisible.
 */
package app.audioconvert;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import app.listener.ActionListener;
import app.save.SaveTask;
import app.util.AppLog;
import app.util.AppPreferences;
import app.util.toast.AppToaster;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

import com.renvito.videoeditor.model.VideoModel;
import com.renvito.videoeditor.service.ConvertService;
import com.renvito.videoeditor.video.VideoControllerView;
import com.renvito.videoeditor.video.VideoTimelineView;
import com.renvito.videoeditor.view.RangeSeekBar;
import com.halilibo.bettervideoplayer.BetterVideoPlayer;
import com.halilibo.bettervideoplayer.BetterVideoCallback;
import com.videoeditor.photoeditor.videomaker.free.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The fragment is its own click listener, timeline seek listener and SaveTask name listener, so
 * all of these callbacks land in the methods below.
 */
public class VideoToMp3Fragment extends BaseFragment implements View.OnClickListener, VideoControllerView.VideoControllerListener, ActionListener {
    public static int savedCount;
    public static int bitrateIndexDefault = 2;
    /**
     * Length in whole seconds of the trimmed range, computed by startSave and checked to be at
     * least 1 before the name dialog opens.
     */
    private int durationSeconds;
    private String defaultBitrate = "128k";
    ImageView playButton;
    private String defaultExtension = ".mp3";
    /**
     * Stays null until a format is picked; convertVideo then falls back to ".mp3", or to ".m4a" or
     * ".aac" depending on the mode flags.
     */
    private String extension = null;
    /**
     * Value passed to ffmpeg after -b:a; applyBitrate and applyM4aBitrate set it, and convertVideo
     * defaults it to "128k" when it is still null.
     */
    private String bitrate = null;
    private String selectedOption = null;
    /**
     * extensions and formatNames are parallel arrays indexed by applyFormat, so index 3 gives
     * ".aac" with the label "AAC".
     */
    private String[] extensions = { ".mp3", ".wav", ".m4a", ".aac", ".ogv" };
    private String[] formatNames = { "MP3", "WAV", "M4A", "AAC", "OGG" };
    private String[] bitrateLabels = { "128kbps", "160kbps", "192kbps", "256kbps", "320kbps" };
    private String[] bitrateValues = { "128k", "160k", "192k", "256k", "320k" };

    private String[] ffmpegArgs;
    /**
     * Full output file path, the save folder plus name plus extension; cancelConversion deletes
     * this file.
     */
    private String outputPath;
    private String selectedBitrate = null;

    private boolean videoEnded = false;
    /**
     * When true the audio stream is copied without re-encoding, so bitrate is ignored and
     * showBitrateMenu returns early.
     */
    private boolean isAacCopy = false;
    private boolean isM4a = false;
    /**
     * Set when the too-short toast is shown from the timeline listener, so the toast is not
     * repeated on the very next callback.
     */
    private boolean tooShortWarned = false;
    /**
     * Tracks whether the play button is shown; showControls sets it true and the delayed hide task
     * sets it false.
     */
    private boolean controlsVisible = true;
    /**
     * Read from the "extra_is_mp4_video" argument; it chooses the format menu and the starting
     * mode of fast AAC copy or MP3.
     */
    private boolean isMp4Source = false;
    private BetterVideoPlayer videoPlayer;
    private VideoModel videoModel;
    private SaveTask saveTask;
    private ProgressDialog progressDialog;
    private TextView formatLabel, bitrateLabel;
    private VideoTimelineView timeline;
    private String pendingName;
    private View containerView;
    private RangeSeekBar rangeSeekBar;
    private boolean seeking;
    private static final String mp4Extension = ".mp4";
    private static final int formatMp3 = 0;
    private static final int formatWav = 1;
    private static final int formatM4a = 2;
    /**
     * Index of ".m4a" in extensions; both bitrate menus compare extension against this entry to
     * choose the three-entry M4A list.
     */
    private static final int m4aIndexDefault = 2;
    private FFmpeg ffmpegRunner;
    View bitrateButton, formatButton;
    private String[] bitrateValuesM4a = { "128k", "192k", "256k" };
    private String[] bitrateLabelsM4a = { "128kbps", "192kbps", "256kbps" };
    /**
     * Locale.US keeps the digits ASCII, so the default save name is "AC_" followed by
     * yyyyMMdd_HHmmss.
     */
    private SimpleDateFormat timestampFormat =
            new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
    /**
     * Created lazily by scheduleControlsHide; showControls also clears its queue, so a pending
     * fade-out never runs after the button is shown again.
     */
    private Handler hideHandler;
    /**
     * Sets selectedBitrate and bitrate, which the command reads. The index is into the
     * three-entry M4A lists.
     */
    private void applyM4aBitrate(int index, PopupMenu popupMenu) {
        selectedBitrate = bitrateValuesM4a[index];
        bitrate = selectedBitrate;
        bitrateLabel.setText(bitrateLabelsM4a[index]);
        popupMenu.dismiss();
    }

    /**
     * Only index 2 (M4A) sets isM4a. Any pick here also leaves fast copy mode. The bitrate stays
     * as it was, so each caller follows with a bitrate-menu call that resets it to the first
     * entry.
     */
    private void applyFormat(int index, PopupMenu popupMenu) {
        if (index == formatM4a) {
            isM4a = true;
        } else {
            isM4a = false;
        }
        extension = extensions[index];
        isAacCopy = false;
        formatLabel.setText(formatNames[index]);
        popupMenu.dismiss();
    }

    /**
     * Clearing earlier callbacks means repeated calls restart the two-second timer instead of
     * queueing several fade-outs.
     */
    private void scheduleControlsHide() {
// Create handler only once
        if (hideHandler == null) {
            hideHandler = new Handler();
        } else {
            hideHandler.removeCallbacksAndMessages(null); // Clear any previous hide events
        }

        // Schedule the hide action after 2000 milliseconds (2 seconds)
        hideHandler.postDelayed(() -> {

            controlsVisible = false;
            // Cancelling the running animation and resetting alpha to 1 makes the fade start from
            // fully visible, even if a fade-in was only half done.
            playButton.animate().cancel();
            playButton.setAlpha(1f);
            playButton.setVisibility(View.VISIBLE);
            playButton.animate().alpha(0f).setInterpolator(new DecelerateInterpolator()).setListener(new HideAnimationListener(this)).start();
        }, 2000);
    }

    /**
     * The bundle must carry the "video_model" parcelable and the "extra_is_mp4_video" flag, which
     * readArguments reads.
     */
    public static VideoToMp3Fragment newInstance(Bundle bundle) {
        VideoToMp3Fragment videoToMp3Fragment = new VideoToMp3Fragment();
        videoToMp3Fragment.setArguments(bundle);
        return videoToMp3Fragment;
    }

    /**
     * Picks the M4A or regular bitrate menu from the current extension and applies that list's
     * first entry. It shows the popup only when showPopup is true.
     */
    private void showBitrateMenu(boolean showPopup, boolean isM4aFormat) {
        // In fast copy mode the bitrate label is grey and the bitrate is not used, so no menu is
        // built.
        if (isAacCopy) {
            return;
        }
        final PopupMenu popupMenu = new PopupMenu(getContext(), bitrateButton);
        if (extension != null) {
            if (extension.equals(extensions[m4aIndexDefault])) {
                isM4a = true;
                popupMenu.inflate(R.menu.menu_bitrate_m4a);
            } else {
                isM4a = false;
                popupMenu.inflate(R.menu.menu_bitrate);
            }
        } else {
            isM4a = false;
            popupMenu.inflate(R.menu.menu_bitrate);
        }
        // From the bitrate button showPopup is true: 128k is applied at once and then the menu is
        // shown, so dismissing it keeps 128k. From the format menu the popup isn't shown; only the
        // first entry of the matching list is applied.
        if (showPopup) {
            applyBitrate(0, popupMenu);
            popupMenu.show();
        } else if (isM4aFormat) {
            applyM4aBitrate(0, popupMenu);
        } else {
            applyBitrate(0, popupMenu);
        }
        // The M4A menu has only 128, 192 and 256, which map to M4A indices 0, 1 and 2. The regular
        // menu maps 128/160/192/256/320 to indices 0–4, so 192 becomes index 2 and 256 becomes
        // index 3.
        popupMenu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.item_128:
                    if (isM4a) {
                        applyM4aBitrate(0, popupMenu);
                        break;
                    }
                    applyBitrate(0, popupMenu);
                    break;
                case R.id.item_160:
                    applyBitrate(1, popupMenu);
                    break;
                case R.id.item_192:
                    if (isM4a) {
                        applyM4aBitrate(1, popupMenu);
                        break;
                    }
                    applyBitrate(2, popupMenu);
                    break;
                case R.id.item_256:
                    if (isM4a) {
                        applyM4aBitrate(2, popupMenu);
                        break;
                    }
                    applyBitrate(3, popupMenu);
                    break;
                case R.id.item_320:
                    applyBitrate(4, popupMenu);
                    break;
            }
            popupMenu.dismiss();
            // Returning false leaves the click unconsumed; the popup has already been dismissed
            // above.
            return false;
        });
    }

    /**
     * Builds the ffmpeg argument array for the trimmed range and hands it to ConvertService. The
     * output folder comes from the "local_save_file" preference or else a folder on external
     * storage.
     */
    private void convertVideo(String name) {
        outputPath = AppPreferences.getInstance().get(
                "local_save_file", String.class, "");
        if (TextUtils.isEmpty(outputPath)) {
            outputPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/BsVideoEditor/";
        }
        if (!new File(outputPath).exists()) {
            new File(outputPath).mkdirs();
        }
        // isM4a is checked first, so it wins over isAacCopy. Each branch fills in a missing
        // extension or bitrate so the command never holds null.
        if (isM4a) {
            extension = ".m4a";
            if (selectedBitrate == null) {
                selectedBitrate = "128k";
            }
            if (bitrate == null) {
                bitrate = "128k";
            }
        } else if (isAacCopy) {
            extension = ".aac";
        } else {
            if (extension == null) {
                extension = ".mp3";
            }
            if (bitrate == null) {
                bitrate = "128k";
            }
        }
        // The name goes straight after the folder string, so the default folder ending in "/"
        // gives a path like folder/AC_x.mp3.
        outputPath += name + extension;
        // Handle positions are fractions of the video length in ms. Example: left 0.25 and right
        // 0.75 on a 10000 ms video give round(2.5)=3 and round(7.5)=8, so start is 3 and length is
        // 5 seconds.
        int startSecond = Math.round((timeline.getLeftProgress() * timeline.getVideoLength()) / 1000.0f);
        int lengthSeconds = Math.round((timeline.getRightProgress() * timeline.getVideoLength()) / 1000.0f) - startSecond;
        // A range that rounds to zero seconds starts no service and shows no message.
        if (lengthSeconds != 0) {
            // The branches test substrings of the input and output paths, and the first match
            // wins. So .avi or .flv to .m4a takes the -vn variant before the wider -map 0:a branch
            // below it.
            if (isAacCopy) {
                ffmpegArgs = new String[]{"-i", videoModel.getPath(), "-ss", "" + startSecond, "-t", String.valueOf(lengthSeconds), "-acodec", "copy", "-metadata", "title=" + name, "-metadata", "artist=<unknown>", "-metadata", "album=<unknown>", outputPath};
            } else if ((videoModel.getPath().contains(mp4Extension) && outputPath.contains(mp4Extension)) || (videoModel.getPath().contains(".flv") && outputPath.contains(".aac"))) {
                ffmpegArgs = new String[]{"-i", videoModel.getPath(), "-ss", "" + startSecond, "-t", String.valueOf(lengthSeconds), "-b:a", bitrate, "-metadata", "title=" + name, "-metadata", "artist=<unknown>", "-metadata", "album=<unknown>", outputPath};
            } else if ((videoModel.getPath().contains(".avi") && outputPath.contains(".m4a")) || (outputPath.contains(".m4a") && videoModel.getPath().contains(".flv"))) {
                ffmpegArgs = new String[]{"-i", videoModel.getPath(), "-ss", "" + startSecond, "-t", String.valueOf(lengthSeconds), "-ar", "44100", "-b:a", bitrate, "-metadata", "title=" + name, "-metadata", "artist=<unknown>", "-metadata", "album=<unknown>", "-vn", outputPath};
            } else if (videoModel.getPath().contains(".flv") || outputPath.contains(".m4a") || videoModel.getPath().contains(".avi")) {
                ffmpegArgs = new String[]{"-i", videoModel.getPath(), "-ss", "" + startSecond, "-t", String.valueOf(lengthSeconds), "-map", "0:a", "-ar", "44100", "-b:a", bitrate, "-metadata", "title=" + name, "-metadata", "artist=<unknown>", "-metadata", "album=<unknown>", outputPath};
            } else {
                ffmpegArgs = new String[]{"-i", videoModel.getPath(), "-ss", "" + startSecond,
                        "-t", String.valueOf(lengthSeconds),
                        "-vn", "-ar", "44100", "-b:a", bitrate, "-metadata", "title=" + name, "-metadata", "artist=<unknown>", "-metadata", "album=<unknown>", outputPath};
            }
            // The model's duration string is parsed with Long.parseLong, which throws
            // NumberFormatException if it is not numeric. The conversion type is sent as 4, and
            // the trimmed length in seconds is sent as the destination duration.
            requireContext().startService(new Intent(getContext(), ConvertService.class).setAction("action_convert").putExtra("extra_command_execute", ffmpegArgs).putExtra("extra_video_path", videoModel.getPath()).putExtra("extra_video_title", name).putExtra("extra_new_video_path", outputPath).putExtra("extra_duration", Long.parseLong(videoModel.getDuration())).putExtra("extra_type_convert", 4).putExtra("extra_duration_destination_file", lengthSeconds));
        }
    }

    /**
     * Grey marks the bitrate as not in use (fast copy); the accent colour marks it as selectable.
     */
    private void greyBitrateLabel(boolean grey) {
        if (grey) {
            bitrateLabel.setTextColor(Color.GRAY);
        } else {
            bitrateLabel.setTextColor(getResources().getColor(R.color.colorAccent));
        }
    }

    /**
     * Clears isM4a, so a later tap in a bitrate menu picks from the regular five-entry list.
     */
    private void applyBitrate(int index, PopupMenu popupMenu) {
        isM4a = false;
        bitrate = bitrateValues[index];
        bitrateLabel.setText(bitrateLabels[index]);
        popupMenu.dismiss();
    }

    @Override
    public void onSeekStart() {
    }

    /**
     * Clears the flag that the timeline progress listener sets while a handle is dragged.
     */
    @Override
    public void onSeekEnd() {
        seeking = false;
    }

    @Override
    public void onSeekProgress() {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.videotomp3;
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        // Clearing the menu before inflating keeps repeated setup calls from adding a second save
        // item.
        getToolbar().getMenu().clear();
        getToolbar().setTitle(getString(R.string.video_to_mp3));
        getToolbar().setNavigationIcon(R.drawable.ic_back);
        getToolbar().setNavigationOnClickListener(view -> getFragmentManager().popBackStack());
        getToolbar().inflateMenu(R.menu.menu_save);
        // The save item only opens the naming step; the conversion starts later from
        // onNameEntered.
        getToolbar().getMenu().findItem(R.id.item_save).setOnMenuItemClickListener(menuItem -> {
            startSave();
            return true;
        });
    }

    private boolean isVideoPlaying() {
        return videoPlayer != null && videoPlayer.isPlaying();
    }

    private boolean areControlsVisible() {
        return controlsVisible;
    }

    /**
     * This works in milliseconds, before rounding to seconds. Example: a 4000 ms video with
     * handles at 0.5 and 0.7 gives 2800 − 2000 = 800 ms, which is under 1000, so a toast appears
     * and playback does not toggle.
     */
    private void togglePlayback() {
        if (Math.round((timeline.getRightProgress() * timeline.getVideoLength())) - Math.round((timeline.getLeftProgress() * timeline.getVideoLength())) < 1000) {
            AppToaster.makeText(requireContext(), getString(R.string.time_fail), 0, 3).show();
            return;
        }
        if (videoPlayer != null)
            videoPlayer.toggle();
    }

    /**
     * MP4 sources get a menu with an extra fast AAC copy entry and use showBitrateMenu, with the
     * label colour updated. Other sources get the plain format menu and use showBitrateMenuAlt.
     */
    private void showFormatMenu() {
        if (isMp4Source) {
            final PopupMenu popupMenu = new PopupMenu(getContext(), formatButton);
            popupMenu.inflate(R.menu.menu_video_convert);
            popupMenu.getMenu().findItem(R.id.item_aac_copy).setTitle("AAC" + " (" + getString(R.string.fast) + ")");
            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    case R.id.item_aac:
                        applyFormat(3, popupMenu);
                        showBitrateMenu(false, false);
                        greyBitrateLabel(false);
                        break;
                    case R.id.item_mp3:
                        applyFormat(formatMp3, popupMenu);
                        showBitrateMenu(false, false);
                        greyBitrateLabel(false);
                        break;
                    case R.id.item_wav:
                        applyFormat(formatWav, popupMenu);
                        showBitrateMenu(false, false);
                        greyBitrateLabel(false);
                        break;
                    case R.id.item_m4a:
                        applyFormat(formatM4a, popupMenu);
                        showBitrateMenu(false, true);
                        greyBitrateLabel(false);
                        break;
                    case R.id.item_aac_copy:
                        // Only the flag and labels change here. When isM4a is false, convertVideo
                        // turns this flag into the .aac extension and the stream-copy command.
                        isAacCopy = true;
                        formatLabel.setText("AAC" + " (" + getString(R.string.fast) + ")");
                        greyBitrateLabel(true);
                        break;
                }
                popupMenu.dismiss();
                return false;
            });
        } else {
            // This menu has no copy entry, so isAacCopy is cleared only through applyFormat.
            final PopupMenu popupMenu = new PopupMenu(getContext(), formatButton);
            popupMenu.inflate(R.menu.menu_format);
            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    case R.id.item_aac:
                        applyFormat(3, popupMenu);
                        showBitrateMenuAlt(false, false);
                        break;
                    case R.id.item_mp3:
                        applyFormat(formatMp3, popupMenu);
                        showBitrateMenuAlt(false, false);
                        break;
                    case R.id.item_wav:
                        applyFormat(formatWav, popupMenu);
                        showBitrateMenuAlt(false, false);
                        break;
                    case R.id.item_m4a:
                        applyFormat(formatM4a, popupMenu);
                        showBitrateMenuAlt(false, true);
                        break;
                }
                popupMenu.dismiss();
                return false;
            });
        }
    }

    /**
     * Pending hide callbacks are removed first, so a scheduled fade-out cannot run right after the
     * button is shown.
     */
    private void showControls() {
        // Remove any scheduled hide callbacks before showing
        if (hideHandler != null) {
            hideHandler.removeCallbacksAndMessages(null);
        }

        controlsVisible = true;
        playButton.animate().cancel();
        playButton.setAlpha(0f);
        playButton.setVisibility(View.VISIBLE);
        // setListener(null) removes the hide listener left from scheduleControlsHide, so the end
        // of this fade-in does not run it.
        playButton.animate().alpha(1f).setListener(null).setInterpolator(new DecelerateInterpolator()).start();
    }


    /**
     * Stops any command running in the library's FFmpeg instance, deletes the partial output file
     * and closes the progress dialog. It needs outputPath to be set by convertVideo first.
     */
    private void cancelConversion() {
        if (ffmpegRunner.isFFmpegCommandRunning()) {
            ffmpegRunner.killRunningProcesses();
        }
        if (new File(outputPath).exists()) {
            new File(outputPath).delete();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * This uses the same rounding as convertVideo, so a range it accepts also gives a non-zero
     * length there. It always returns true, so the menu click counts as handled.
     */
    private boolean startSave() {
        pausePlayback();
        // Pan mode keeps the name dialog's keyboard from resizing the layout; onDestroy switches
        // back to resize.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        int startSecond = Math.round((timeline.getLeftProgress() * timeline.getVideoLength()) / 1000.0f);
        durationSeconds = Math.round((timeline.getRightProgress() * timeline.getVideoLength()) / 1000.0f) - startSecond;
        if (durationSeconds < 1) {
            AppToaster.makeText(getContext(), getString(R.string.time_fail), AppToaster.LENGTH_LONG, 0).show();
            return true;
        }
        // The timestamped default name is passed to SaveTask; the name confirmed by the user comes
        // back through onNameEntered.
        String name = "AC_" + timestampFormat.format(System.currentTimeMillis());
        saveTask =
                new SaveTask(getContext(), this, name,
                        getString(R.string.save));
        saveTask.show();
        return true;
    }

    /**
     * Controls are shown only when playback was actually running, so a paused player is left as it
     * is.
     */
    public void pausePlayback() {
        if (videoPlayer != null && videoPlayer.isPlaying()) {
            videoPlayer.pause();
            showControls();
        }
    }

    @Override
    public void onDialogClose() {
        if (saveTask == null) {
            return;
        }
        saveTask.dismiss();
    }

    @Override
    public void onNameInvalid() {
        AppToaster.makeText(getContext(), getString(R.string.name_file_can_not_contain_character), AppToaster.LENGTH_LONG, 3).show();
    }

    @Override
    public void onNameEmpty() {
        AppToaster.makeText(getContext(), getString(R.string.name_file_can_not_empty), AppToaster.LENGTH_LONG, 3).show();
    }

    @Override
    public void onNameEntered(String name, String extra) {
        convertVideo(name);
    }

    /**
     * The order matters: readArguments loads videoModel and binds the label, timeline and play
     * views that setupPlayer and setupTimeline use.
     */
    @Override
    public void initViews() {
        readArguments();
        bindButtons();
        setupPlayer();
        setupTimeline();
    }

    @Override
    public void onDestroy() {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        super.onDestroy();
    }

    private void bindButtons() {
        bitrateButton = findView(R.id.view_bitrate);
        formatButton = findView(R.id.view_format);
        bitrateButton.setOnClickListener(this);
        formatButton.setOnClickListener(this);
    }

    /**
     * The dialog cannot be dismissed by back or an outside tap; its only exit is the cancel
     * button, which calls cancelConversion.
     */
    private void showProgressDialog() {
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(getString(R.string.progress_dialog_saving));
        progressDialog.setProgress(0);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), (dialog, which) -> cancelConversion());
        progressDialog.show();
    }

    private void setupTimeline() {
        timeline.clearFrames();
        timeline.setVideoPath(videoModel.getPath());
        // Each handle move pauses playback, warns about a range under 1000 ms, and seeks the
        // player to the left handle so the preview starts at the new range.
        timeline.setOnProgressChangeListener((left, startMs, endMs) -> {
            seeking = true;
            if (videoPlayer == null)
                return;
            if (videoPlayer.isPlaying()) {
                videoPlayer.pause();
            }
            AppLog.log("xxx right: " + endMs + "___" + startMs);
            // The else branch runs both for a long-enough range and for a short range already
            // warned, and clears the flag in both cases.
            if (endMs - startMs < 1000L && !tooShortWarned) {
                tooShortWarned = true;
                AppToaster.makeText(requireContext(), getString(R.string.time_video_failed), 0, 0).show();
            } else {
                tooShortWarned = false;
            }
            videoPlayer.seekTo(Math.round(timeline.getLeftProgress() * timeline.getVideoLength()));
            showControls();
        });

// Check if video length is invalid
        if (timeline.getVideoLength() <= 0) {
            AppToaster.makeText(getContext(), getString(R.string.not_support_this_file), AppToaster.LENGTH_LONG, 3).show();
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Autoplay and the library's own play control are off, because the fragment's playButton
     * drives play and pause through togglePlayback.
     */
    private void setupPlayer() {
        Uri videoUri = Uri.fromFile(new File(videoModel.getPath()));
        videoPlayer = (BetterVideoPlayer) findView(R.id.bvp);
        videoPlayer.setAutoPlay(false);
        videoPlayer.setHideControlPlay(true);
        videoPlayer.setSource(videoUri);
        videoPlayer.setHideControlsOnPlay(true);
        videoPlayer.setBottomProgressBarVisibility(false);
        videoPlayer.enableSwipeGestures(getActivity().getWindow());
        videoPlayer.setCallback(new BetterVideoCallback() {
            @Override
            public void onBuffering(int percent) {
                AppLog.log("Buffering " + percent);
            }

            @Override
            public void onPositionChanged(int position, BetterVideoPlayer player) {
            }

            @Override
            public void onPaused(BetterVideoPlayer player) {
                AppLog.log("betterVideoplayer Paused");
            }

            @Override
            public void onError(BetterVideoPlayer player, Exception e) {
                AppLog.log("Errorxxx " + e.getMessage());
                AppToaster.makeText(getContext(), getString(R.string.not_support_this_file), AppToaster.LENGTH_LONG, 3).show();
                getFragmentManager().popBackStack();
            }

            @Override
            public void onToggleControls(BetterVideoPlayer player, boolean isShowing) {
            }

            @Override
            public void onPlayStateChanged(boolean isPlaying) {
                // Starting playback schedules the fade-out; pausing shows the button again at
                // once.
                playButton.setImageResource(isPlaying ? R.drawable.ic_pause_video : R.drawable.ic_play_video);
                if (isPlaying) {
                    AppLog.log("xxxffff updaeeeeee");
                    scheduleControlsHide();
                } else {
                    showControls();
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

            @Override
            public void onStopped(BetterVideoPlayer player) {
                AppLog.log(" Stop video ");
            }

            @Override
            public void onCompletion(BetterVideoPlayer player) {
                AppLog.log("xxxx complete create: 222222222");
                // videoEnded makes a tap on the control area show the controls instead of only
                // restarting the hide timer.
                videoEnded = true;
                playButton.setImageResource(R.drawable.ic_play_video);
                showControls();
            }

            @Override
            public void onStarted(BetterVideoPlayer player) {
                videoEnded = false;
            }
        });
        // This keeps preview inside the range. Example: on a 10000 ms video with the right handle
        // at 0.8, reaching 8000 ms pauses and seeks back to the left handle.
        videoPlayer.setProgressCallback((position, duration) -> {
            long leftMs = Math.round(timeline.getLeftProgress() * timeline.getVideoLength());
            if (position >= Math.round(timeline.getRightProgress() * timeline.getVideoLength())) {
                AppLog.log("xxxx complete create: 111111");
                try {
                    // The prepared and playing checks keep the seek from running while the player
                    // is idle, and the catch keeps a player error out of the progress callback.
                    if (videoPlayer.isPrepared()) {
                        if (videoPlayer.isPlaying()) {
                            videoPlayer.pause();
                            videoPlayer.seekTo((int) leftMs);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Loads the model and the MP4 flag, binds views, and sets the starting mode. MP4 sources start
     * in fast AAC copy with a grey bitrate label; others start as MP3 with the accent colour.
     */
    private void readArguments() {
        if (getArguments() == null) {
            getFragmentManager().popBackStack();
        }
        ffmpegRunner = FFmpeg.getInstance(getContext());
        videoModel = getArguments().getParcelable("video_model");
        isMp4Source = getArguments().getBoolean("extra_is_mp4_video");
        formatLabel = (TextView) findView(R.id.tv_show_format);
        bitrateLabel = (TextView) findView(R.id.tv_show_bitrate);
        timeline = (VideoTimelineView) findView(R.id.video_timeline);
        playButton = (ImageView) findView(R.id.iv_play);
        playButton.setOnClickListener(this);
        findView(R.id.view_control).setOnClickListener(this);
        if (isMp4Source) {
            AppLog.log("xxx 111111111 : " + videoModel.getPath());
            greyBitrateLabel(true);
            isAacCopy = true;
            formatLabel.setText("AAC" + " (" + getString(R.string.fast) + ")");
        } else {
            AppLog.log("xxx 2222222 : " + videoModel.getPath());
            isAacCopy = false;
            formatLabel.setText("MP3");
            greyBitrateLabel(true);
            // Calls run in order, so the label ends up in the accent colour.
            greyBitrateLabel(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing here also shows the controls, so the button is visible when the fragment
        // returns.
        pausePlayback() ;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_play:
                togglePlayback();
                return;
            case R.id.view_bitrate:
                // With showPopup true, the first branch in showBitrateMenu runs, so the second
                // argument has no effect here.
                showBitrateMenu(true, true);
                return;
            case R.id.view_control:
                // While playing, a tap with the controls shown only restarts the hide timer;
                // otherwise it shows them and schedules the fade. While paused, it shows the
                // controls only if they are hidden.
                if (isVideoPlaying()) {
                    if (areControlsVisible() && !videoEnded) {
                        AppLog.log("xxx 11111");
                        scheduleControlsHide();
                        return;
                    } else {
                        AppLog.log("xxx 22222");
                        showControls();
                        scheduleControlsHide();
                        return;
                    }
                } else {
                    AppLog.log("xxx 33333");
                    if (areControlsVisible()) {
                        return;
                    }
                    showControls();
                    return;
                }
            case R.id.view_format:
                showFormatMenu();
                return;
            default:
                return;
        }
    }

    /**
     * This mirrors showBitrateMenu for non-MP4 sources, called only from the plain format menu.
     * The popup is shown only when showPopup is true.
     */
    private void showBitrateMenuAlt(boolean showPopup, boolean isM4aFormat) {
        final PopupMenu popupMenu = new PopupMenu(getContext(), bitrateButton);
        if (extension != null) {
            if (extension.equals(extensions[m4aIndexDefault])) {
                popupMenu.inflate(R.menu.menu_bitrate_m4a);
                isM4a = true;
            } else {
                popupMenu.inflate(R.menu.menu_bitrate);
                isM4a = false;
            }
        } else {
            popupMenu.inflate(R.menu.menu_bitrate);
            isM4a = false;
        }
        // Every caller here passes showPopup as false, so no popup appears and only the first
        // bitrate of the matching list is applied. Unlike showBitrateMenu, this doesn't check
        // isAacCopy.
        if (showPopup) {
            popupMenu.show();
        } else if (isM4aFormat) {
            applyM4aBitrate(0, popupMenu);
        } else {
            applyBitrate(0, popupMenu);
        }
        // Same item-to-index mapping as in showBitrateMenu: 128, 192 and 256 go to the M4A list
        // when isM4a is set, otherwise to regular indices 0, 2 and 3.
        popupMenu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.item_128:
                    if (isM4a) {
                        applyM4aBitrate(0, popupMenu);
                        break;
                    }
                    applyBitrate(0, popupMenu);
                    break;
                case R.id.item_160:
                    applyBitrate(1, popupMenu);
                    break;
                case R.id.item_192:
                    if (isM4a) {
                        applyM4aBitrate(1, popupMenu);
                        break;
                    }
                    applyBitrate(2, popupMenu);
                    break;
                case R.id.item_256:
                    if (isM4a) {
                        applyM4aBitrate(2, popupMenu);
                        break;
                    }
                    applyBitrate(3, popupMenu);
                    break;
                case R.id.item_320:
                    applyBitrate(4, popupMenu);
                    break;
            }
            popupMenu.dismiss();
            return false;
        });
    }
}
