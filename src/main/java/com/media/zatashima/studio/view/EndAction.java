package com.media.zatashima.studio.view;

/**
 * Runs when a bounds animation (aspect ratio, margin, scale type) ends: the transition is over,
 * the bounds are measured for the final state and the frame is redrawn.
 */
public final class EndAction implements Runnable {
    private final GLAnimateView view;

    /**
     * tag: which end action of the renderer; 7 is the only one.
     */
    public EndAction(GLAnimateView view, byte tag) {
        this.view = view;
    }

    @Override
    public void run() {
        view.transitionProgress = 1.0F;
        view.queueEvent(() -> view.updateBounds(true, true, true, true));
        view.requestRender();
    }
}
