/*
 * Declares callbacks for control visibility, the end of a drag, and time changes or selections
 * reported by a player's controls.
 */
package com.renvito.videoeditor.custom.nicevideoplayer;

/** Holds the listener type for a player's controls. */
public class PlayerController {
    public interface ControlListener {
        void onControllerShown();

        void onControllerHidden();

        void onDragFinished();

        void onTimeChanged(long time);

        void onTimeSelected(long time);
    }
}
