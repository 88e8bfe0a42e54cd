package com.media.zatashima.studio.view;

/**
 * GL-thread work of changeBackground: applies the type and colours and redraws.
 */
public final class BackgroundTypeEvent implements Runnable {
    private final GLAnimateView view;
    private final BackgroundType type;
    private final int fromColor;
    private final int toColor;

    /**
     * tag: which event of the renderer; 3 is the only one.
     */
    public BackgroundTypeEvent(GLAnimateView view, BackgroundType type, int fromColor, int toColor, byte tag) {
        this.view = view;
        this.type = type;
        this.fromColor = fromColor;
        this.toColor = toColor;
    }

    @Override
    public void run() {
        view.loadPatternTexture();
        view.applyBackground(type, fromColor, toColor);
    }
}
