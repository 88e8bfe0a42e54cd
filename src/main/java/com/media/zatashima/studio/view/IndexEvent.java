/*
 * Carries one int and a tag to the GL thread. There run() either stores the value into one of the
 * view's fields and redraws, or passes it to showIndex. Value and tag are fixed at construction,
 * and any tag other than 0, 1 or 2 does nothing.
 */
package com.media.zatashima.studio.view;

/**
 * GL-thread work for a new int: 0 end colour, 1 start colour (both redraw), 2 frame to show.
 */
public final class IndexEvent implements Runnable {
    private final GLAnimateView view;
    private final int value;
    private final byte tag;

    public IndexEvent(GLAnimateView view, int value, byte tag) {
        this.view = view;
        this.value = value;
        this.tag = tag;
    }

    @Override
    public void run() {
        switch (tag) {
            case 0:
                view.startColor = value;
                view.resetAndRender();
                break;
            case 1:
                view.getFirstComponent = value;
                view.resetAndRender();
                break;
            case 2:
                view.showIndex(value);
                break;
            default:
                break;
        }
    }
}
