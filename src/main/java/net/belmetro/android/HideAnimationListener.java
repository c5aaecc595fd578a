/*
 * Fade-out listener: when the animation ends it hides the activity's fade view and then notifies
 * the activity.
 */
package net.belmetro.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class HideAnimationListener extends AnimatorListenerAdapter {
    HideAnimationListener(MainActivity c) {
        activity = c;
    }
    final MainActivity activity;

    @Override
    public void onAnimationEnd(Animator a) {
        activity.fadeView.setVisibility(View.GONE);
        // Alpha goes back to fully opaque, so the view is not invisible the next time it is shown.
        activity.fadeView.setAlpha(1.0f);

        activity.onFadeOutFinished();
    }
}
