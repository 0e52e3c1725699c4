/*
 * Runs one ffmpeg command per start request and turns ffmpeg's progress lines into percentages for
 * the main screen's handler. On success it records the output file in ConvertHistoryDb and hands
 * it to the media scanner; on failure or a stop request it deletes the output path it was given.
 * Every end goes through finish, which broadcasts the outcome and the studio tab to open and then
 * stops the service. outputPath is the one piece of state shared by the request handler, the
 * ffmpeg callbacks and finish.
 */
package com.renvito.videoeditor.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.util.FileUtils;
import app.video.editor.database.ConvertHistoryDb;
import app.video.editor.util.MediaScanner;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.renvito.videoeditor.activity.MainActivity;

import java.io.File;

/**
 * Runs one ffmpeg command ("action_convert"), posts its percent to MainActivity.progressHandler,
 * records the new file in the history and reports the end with "acction_convert_stopped".
 * "action_stop_convert" kills the command and removes the partial file.
 */
public class ConvertService extends Service {
    /**
     * The what code of each progress message; the percent travels as the message's obj.
     */
    private static final int MSG_UPDATE_PROGRESS = 1;
    /**
     * Values of "extra_type_convert"; any other value, including the default 0, counts as a video
     * job.
     */
    private static final int TYPE_GIF = 1;
    private static final int TYPE_ADD_MUSIC = 2;
    private static final int TYPE_MERGE = 3;
    private static final int TYPE_AUDIO = 4;

    /**
     * Set by each convert request and read by the callbacks and finish; null means there is
     * nothing to delete.
     */
    private String outputPath;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so no binder is returned.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY below means a killed process does not bring the service back to rerun a
        // job.
        if ("action_convert".equals(intent.getAction())) {
            convert(intent);
        } else if ("action_stop_convert".equals(intent.getAction())) {
            FFmpeg.getInstance(this).killRunningProcesses();
            // finish(false, 0) deletes the killed job's output path, if one is set, and reports a
            // failure with tab 0.
            finish(false, 0);
        }
        return START_NOT_STICKY;
    }

    private void convert(Intent intent) {
        final String[] command = intent.getStringArrayExtra("extra_command_execute");
        final String name = intent.getStringExtra("extra_video_title");
        final int type = intent.getIntExtra("extra_type_convert", 0);
        final long durationMs = intent.getLongExtra("extra_duration", 0);
        final int destinationSec = intent.getIntExtra("extra_duration_destination_file", 0);
        // Add music and merge report over the whole source, the others over the cut length.
        final boolean wholeSource = type == TYPE_ADD_MUSIC || type == TYPE_MERGE;
        // page doubles as the history type and the studio tab: GIF 2, audio 1, everything else 0.
        final int page = type == TYPE_GIF ? 2 : type == TYPE_AUDIO ? 1 : 0;
        outputPath = intent.getStringExtra("extra_new_video_path");
        // Sent before ffmpeg starts so screens can show the job as running.
        sendBroadcast(new Intent("action_convert_started"));
        try {
            FFmpeg.getInstance(this).execute(command, new ExecuteBinaryResponseHandler() {
                @Override
                public void onProgress(String line) {
                    // done and total are both in seconds: with destinationSec 8,
                    // "time=00:00:02.04" gives 2 / 8 * 100 = 25; a whole-source job with
                    // durationMs 8000 has total 8 and gives 25 for the same line.
                    float done = wholeSource ? FileUtils.getProgressTime(line, durationMs)
                            : FileUtils.getProgressTime(line, destinationSec);
                    float total = wholeSource ? durationMs / 1000f : destinationSec;
                    int percent = (int) (done / total * 100);
                    // Lines without a time give 0 and are not posted; the null check lets the job
                    // run on when MainActivity has no handler set.
                    if (percent > 0 && MainActivity.progressHandler != null) {
                        MainActivity.progressHandler.obtainMessage(MSG_UPDATE_PROGRESS, percent).sendToTarget();
                    }
                }

                @Override
                public void onSuccess(String output) {
                    File file = new File(outputPath);
                    // GIF rows keep duration 0; other outputs have their length read from the
                    // written file.
                    long duration = type == TYPE_GIF ? 0L : FileUtils.getDuration(outputPath);
                    // The size column gets the file length in bytes as a decimal string, and scope
                    // and extra stay empty.
                    ConvertHistoryDb.getInstance(ConvertService.this).insert(name, outputPath, duration,
                            String.valueOf(file.length()), page, "", "");
                    if (type == TYPE_GIF) {
                        MediaScanner.scanGif(ConvertService.this, outputPath, name);
                    } else {
                        MediaScanner.scanVideo(ConvertService.this, outputPath, name);
                    }
                    // Cleared before finish, so a stop request that reaches this instance
                    // afterwards finds nothing to delete and the finished file stays.
                    outputPath = null;
                    finish(true, page);
                }

                @Override
                public void onFailure(String output) {
                    // ffmpeg's output goes to the log, and finish then deletes the partial file.
                    FileUtils.logOutput(output);
                    finish(false, page);
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // The shared FFmpeg instance is already running a command, so this job ends at once as
            // a failure.
            e.printStackTrace();
            finish(false, page);
        }
    }

    /** On failure the partial file goes; either way the screens hear the end. */
    private void finish(boolean success, int page) {
        if (!success && outputPath != null) {
            new File(outputPath).delete();
        }
        // extra_open_tab_studio carries the page, telling the studio which of tabs 0, 1 and 2 to
        // open.
        sendBroadcast(new Intent("acction_convert_stopped")
                .putExtra("extra_is_success_create_file", success)
                .putExtra("extra_open_tab_studio", page));
        // The service stops after every outcome: success, failure or stop.
        stopSelf();
    }
}
