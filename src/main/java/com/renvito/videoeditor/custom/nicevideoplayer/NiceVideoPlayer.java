/*
 * Declares callbacks for a player's start, pause, completion and release, for screens that follow
 * playback.
 */
package com.renvito.videoeditor.custom.nicevideoplayer;

/** Holds the listener type for a player's state changes. */
public class NiceVideoPlayer {
    public interface StateListener {
        void onPlayerStarted();

        void onPlayerPaused();

        void onPlayerCompleted();

        void onPlayerReleased();
    }
}
