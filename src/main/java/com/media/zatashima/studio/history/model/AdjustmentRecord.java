package com.media.zatashima.studio.history.model;

/**
 * The crop rect, flips and rotation of a frame before it goes to the crop screen. The flips are
 * kept as 0 or 1, as HistoryManager.insertAdjustment takes them.
 */
public class AdjustmentRecord {
    public int flipHorizontal;
    public int flipVertical;
    public float degree;
    public float rectLeft;
    public float rectTop;
    public float rectRight;
    public float rectBottom;

    public AdjustmentRecord(float left, float top, float right, float bottom, boolean flipV, boolean flipH, float degree) {
        this.rectLeft = left;
        this.rectTop = top;
        this.rectRight = right;
        this.rectBottom = bottom;
        this.flipVertical = flipV ? 1 : 0;
        this.flipHorizontal = flipH ? 1 : 0;
        this.degree = degree;
    }
}
