/*
 * Callbacks for a two-cursor range bar: touch down, move and up on a cursor, and range change and
 * finish, each with the cursor index and its x position.
 */
package com.media.zatashima.studio.video.listener;

import com.media.zatashima.studio.video.widget.RangeSeekBarView;

public interface RangeSeekBarListener {
    void onCursorUp(RangeSeekBarView view, int cursor, float x);
    void onCursorDown(RangeSeekBarView view, int cursor, float x);
    void onCursorMove(RangeSeekBarView view, int cursor, float x);
    void onRangeChanged(RangeSeekBarView view, int cursor, float x);
    void onRangeFinished(RangeSeekBarView view, int cursor, float x);
}
