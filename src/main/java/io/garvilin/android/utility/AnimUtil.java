/*
 * Helper for animating a view's layout height.
 */
package io.garvilin.android.utility;

import android.animation.ValueAnimator;
import android.view.View;

public class AnimUtil {

    /**
     * Animates the layout height of the view; call start() on the result
     */
    public static ValueAnimator animateHeight(final View view, int from, int to, int duration) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame writes the animated int straight into the layout params and requests
                // a layout. For example, from 0 to 200 over 300 ms grows the view from 0 to 200
                // px.
                view.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                view.requestLayout();
            }
        });
        return animator;
    }
}
