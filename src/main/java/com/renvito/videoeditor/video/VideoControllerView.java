/*
 * Declares seek start, end and progress callbacks, all no-ops by default, so a listener overrides
 * only what it needs.
 */
package com.renvito.videoeditor.video;

/** Holds the listener type of the editor screens' seek controls. */
public class VideoControllerView {
    public interface VideoControllerListener {
        default void onSeekStart() {
        }

        default void onSeekEnd() {
        }

        default void onSeekProgress() {
        }
    }
}
