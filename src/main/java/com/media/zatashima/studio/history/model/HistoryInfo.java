/*
 * ObjectBox entity for one stored record: an int type, four strings and many int and float edit
 * settings. HistoryInfoCursor writes it and HistoryInfoEntityInfo describes it. Numeric fields
 * start at their type's MIN_VALUE and stickerStr starts as an empty string, and put stores these
 * defaults like any other value.
 */
package com.media.zatashima.studio.history.model;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

@Entity
public class HistoryInfo {

    @Id
    public long index;

    public int type;
    public String manageStr;

    /**
     * Float.MIN_VALUE is the smallest positive float (about 1.4e-45), not the most negative one.
     * Any check for an unset degree or crop value must compare against this same constant.
     */
    public float degree = Float.MIN_VALUE;

    public float cropTop = Float.MIN_VALUE;
    public float cropRight = Float.MIN_VALUE;
    public float cropBottom = Float.MIN_VALUE;
    public float cropLeft = Float.MIN_VALUE;
    public int isFlipH = Integer.MIN_VALUE;
    public int isFlipV = Integer.MIN_VALUE;

    public int brightness = Integer.MIN_VALUE;
    public int contrast = Integer.MIN_VALUE;
    public int exposure = Integer.MIN_VALUE;
    public int hue = Integer.MIN_VALUE;
    public int saturation = Integer.MIN_VALUE;
    public int whiteBalance = Integer.MIN_VALUE;

    public int direction = Integer.MIN_VALUE;

    public int effectId = Integer.MIN_VALUE;
    public int effectStart = Integer.MIN_VALUE;
    public int effectEnd = Integer.MIN_VALUE;

    public int frameId = Integer.MIN_VALUE;
    public int frameStart = Integer.MIN_VALUE;
    public int frameEnd = Integer.MIN_VALUE;

    public int speed = Integer.MIN_VALUE;

    public int trimStart = Integer.MIN_VALUE;
    public int trimEnd = Integer.MIN_VALUE;

    public String drawingStr;
    public int drawingStart = Integer.MIN_VALUE;
    public int drawingEnd = Integer.MIN_VALUE;

    public String eraserStr;
    public int eraserStart = Integer.MIN_VALUE;
    public int eraserEnd = Integer.MIN_VALUE;

    public String stickerStr = "";
}
