// Stand-in for the video player library's view: plays its source with android.media.MediaPlayer
// on a SurfaceView, without on-screen controls.
package com.halilibo.bettervideoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.widget.FrameLayout;

public class BetterVideoPlayer extends FrameLayout {

    private static final int PROGRESS_INTERVAL_MS = 100;

    /** Told the position and the duration (ms) about every 100 ms while playing. */
    public interface ProgressCallback {
        void onProgress(int position, int duration);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SurfaceView surfaceView;
    private MediaPlayer player;
    private BetterVideoCallback callback;
    private ProgressCallback progressCallback;
    private boolean autoPlay;
    private boolean prepared;

    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            // Posted first, so a pause() from a callback below removes it.
            handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            int position = player.getCurrentPosition();
            progressCallback.onProgress(position, player.getDuration());
            callback.onPositionChanged(position, BetterVideoPlayer.this);
        }
    };

    public BetterVideoPlayer(Context context) {
        this(context, null);
    }

    public BetterVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (player != null) {
                    player.setDisplay(holder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (player != null) {
                    player.setDisplay(null);
                }
            }
        });
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** No-op: this stand-in has no controls. */
    public void setHideControlPlay(boolean hide) {
    }

    /** No-op: this stand-in has no controls. */
    public void setHideControlsOnPlay(boolean hide) {
    }

    /** No-op: this stand-in has no progress bar. */
    public void setBottomProgressBarVisibility(boolean visible) {
    }

    /** No-op: this stand-in does not change the window. */
    public void enableSwipeGestures(Window window) {
    }

    public void setCallback(BetterVideoCallback callback) {
        this.callback = callback;
    }

    public void setProgressCallback(ProgressCallback progressCallback) {
        this.progressCallback = progressCallback;
    }

    /**
     * Prepares the source at once (the picture joins when the surface exists). "Preparing" and
     * errors reach the callback from the main looper, so a callback set right after this call
     * gets them.
     */
    public void setSource(Uri uri) {
        prepared = false;
        player = new MediaPlayer();
        player.setOnPreparedListener(mp -> {
            prepared = true;
            callback.onPrepared(this);
            if (autoPlay) {
                start();
            }
        });
        player.setOnCompletionListener(mp -> {
            handler.removeCallbacks(progressTick);
            callback.onCompletion(this);
            callback.onPlayStateChanged(false);
        });
        player.setOnErrorListener((mp, what, extra) -> {
            reportError(new Exception("MediaPlayer error " + what + " (" + extra + ")"));
            return true;
        });
        player.setOnBufferingUpdateListener((mp, percent) -> callback.onBuffering(percent));
        try {
            player.setDataSource(getContext(), uri);
            handler.post(() -> callback.onPreparing(this));
            player.prepareAsync();
        } catch (Exception e) {
            handler.post(() -> reportError(e));
        }
    }

    private void reportError(Exception e) {
        handler.removeCallbacks(progressTick);
        callback.onError(this, e);
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public void start() {
        player.start();
        callback.onStarted(this);
        callback.onPlayStateChanged(true);
        handler.removeCallbacks(progressTick);
        handler.post(progressTick);
    }

    public void pause() {
        player.pause();
        handler.removeCallbacks(progressTick);
        callback.onPaused(this);
        callback.onPlayStateChanged(false);
    }

    public void stop() {
        player.stop();
        prepared = false;
        handler.removeCallbacks(progressTick);
        callback.onStopped(this);
    }

    public void reset() {
        player.reset();
        prepared = false;
    }

    public void release() {
        handler.removeCallbacks(progressTick);
        player.release();
        player = null;
        prepared = false;
    }

    public void seekTo(int position) {
        player.seekTo(position);
    }

    /** Toggles between playing and paused. */
    public void toggle() {
        if (isPlaying()) {
            pause();
        } else {
            start();
        }
    }

    /** True once the source is prepared. */
    public boolean isPrepared() {
        return prepared;
    }

    public void setVolume(float left, float right) {
        player.setVolume(left, right);
    }

    public int getDuration() {
        return player.getDuration();
    }

    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }
}
