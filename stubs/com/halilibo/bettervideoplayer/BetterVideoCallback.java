// Stand-in for the video player library's event callback, with the events the app listens to.
package com.halilibo.bettervideoplayer;

public interface BetterVideoCallback {

    /** Play state changed: true when playing starts, false when it pauses or ends. */
    void onPlayStateChanged(boolean playing);

    void onPrepared(BetterVideoPlayer player);

    void onPreparing(BetterVideoPlayer player);

    void onStopped(BetterVideoPlayer player);

    void onCompletion(BetterVideoPlayer player);

    void onStarted(BetterVideoPlayer player);

    void onPaused(BetterVideoPlayer player);

    void onBuffering(int percent);

    /** The source could not be played. */
    void onError(BetterVideoPlayer player, Exception e);

    /** Position in ms, about every 100 ms while playing. */
    void onPositionChanged(int position, BetterVideoPlayer player);

    /** Controls shown or hidden; this stand-in has no controls and never calls it. */
    void onToggleControls(BetterVideoPlayer player, boolean isShowing);
}
