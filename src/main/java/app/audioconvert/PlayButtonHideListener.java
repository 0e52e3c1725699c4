/*
 * Builds a HideAnimationListener from TrimVideoFragment's playButton, which must already be set.
 */
package app.audioconvert;

/** HideAnimationListener for TrimVideoFragment's play button. */
class PlayButtonHideListener extends HideAnimationListener {
    PlayButtonHideListener(TrimVideoFragment fragment) {
        super(fragment.playButton);
    }
}
