/*
 * Hides the play button once its animation ends. It uses INVISIBLE rather than GONE, so the button
 * keeps its layout space. The button is captured at construction, so the fragment's playButton
 * must already be set by then.
 */
package app.audioconvert;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/** Makes the play button invisible when its fade-out ends. */
class HideAnimationListener extends AnimatorListenerAdapter {
    private final View playButton;

    HideAnimationListener(VideoToMp3Fragment fragment) {
        this(fragment.playButton);
    }

    HideAnimationListener(View playButton) {
        this.playButton = playButton;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        playButton.setVisibility(View.INVISIBLE);
    }
}
