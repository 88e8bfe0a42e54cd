package com.media.zatashima.studio.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

/**
 * Runs an animation of the renderer on the thread it is posted to (the main looper): the
 * listener gets every step, endAction runs once at the end.
 */
public final class TimedAnimation implements Runnable {
    private final ValueAnimator animator;
    private final long duration;
    private final ValueAnimator.AnimatorUpdateListener listener;
    private final Runnable endAction;

    /**
     * Animates from 0 to 1.
     */
    public TimedAnimation(long duration, ValueAnimator.AnimatorUpdateListener listener, Runnable endAction) {
        this(ValueAnimator.ofFloat(0.0F, 1.0F), duration, listener, endAction);
    }

    public TimedAnimation(ValueAnimator animator, long duration, ValueAnimator.AnimatorUpdateListener listener,
                          Runnable endAction) {
        this.animator = animator;
        this.duration = duration;
        this.listener = listener;
        this.endAction = endAction;
    }

    @Override
    public void run() {
        animator.setDuration(duration);
        animator.addUpdateListener(listener);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                endAction.run();
            }
        });
        animator.start();
    }
}
