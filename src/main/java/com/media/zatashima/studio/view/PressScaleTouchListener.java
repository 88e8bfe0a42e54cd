/*
 * Touch listener that gives the touched view scale feedback and offers onSingleTap and
 * onLongPressed hooks for subclasses. onTouch stores the view and feeds every event to a
 * GestureDetector. A tap-up shrinks the view to 95% in 40 ms. A long press shrinks it to 85% over
 * 160 ms, then calls onLongPressed and sets pressed. When pressed is set, a later up, cancel or
 * outside event eases the view back to full size. pressedView is shared by onTouch and the
 * detector callbacks, so each callback acts on the view touched most recently.
 */
package com.media.zatashima.studio.view;

import android.animation.Animator;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

public class PressScaleTouchListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;
    private final int pressSlop;
    private boolean pressed;
    private View pressedView;

    public PressScaleTouchListener(Context context) {
        pressSlop = 20;
        pressed = false;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            public boolean onDown(MotionEvent e) {
                pressed = false;
                return false;
            }

            public void onLongPress(MotionEvent e) {
                super.onLongPress(e);
                // Clearing first drops any view animation still running so the new scale starts
                // from the current state.
                pressedView.clearAnimation();
                pressedView.animate().scaleX(0.85f).scaleY(0.85f).setInterpolator(new DecelerateInterpolator()).setDuration(160).setListener(new Animator.AnimatorListener() {
                    // pressed becomes true only once the shrink finishes, and that is what lets
                    // onTouch restore the scale on release.
                    public void onAnimationEnd(Animator animator) {
                        onLongPressed(pressedView);
                        pressed = true;
                    }

                    public void onAnimationRepeat(Animator animator) {
                    }

                    public void onAnimationStart(Animator animator) {
                    }

                    public void onAnimationCancel(Animator animator) {
                    }
                }).start();
            }

            public boolean onSingleTapConfirmed(MotionEvent e) {
                pressed = false;
                // The detector reports this only after the double-tap timeout, once it is sure no
                // second tap follows.
                onSingleTap(pressedView);
                return false;
            }

            public boolean onSingleTapUp(MotionEvent e) {
                pressed = false;
                pressedView.clearAnimation();
                pressedView.animate().scaleX(0.95f).scaleY(0.95f).setDuration(40).setListener(null).setInterpolator(new EaseInOutQuintInterpolator()).start();
                return false;
            }
        }


        );
    }

    protected void onSingleTap(View view) {
    }

    protected void onLongPressed(View view) {
    }

    public boolean onTouch(View v, MotionEvent event) {
        pressedView = v;
        gestureDetector.onTouchEvent(event);
        // Any of the three ends the gesture; only a view left shrunk by a finished long press is
        // scaled back.
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL || event.getActionMasked() == MotionEvent.ACTION_OUTSIDE) {
            if (pressed) {
                pressed = false;
                pressedView.clearAnimation();
                pressedView.animate().scaleX(1.0f).scaleY(1.0f).setListener(null).setInterpolator(new DecelerateInterpolator()).setDuration(120).start();
            }
        }
        // Consuming every event keeps the rest of the gesture coming here, and the view's own
        // touch handling never runs.
        return true;
    }
}
