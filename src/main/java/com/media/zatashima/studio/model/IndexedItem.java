/*
 * Pairs a fixed index with a selection flag. The index is final, so only the flag can change.
 */
package com.media.zatashima.studio.model;

public class IndexedItem {
    private final int index;
    private boolean selected = false;

    public IndexedItem(int index, boolean selected) {
        this.index = index;
        this.selected = selected;
    }

    public int getIndex() {
        return index;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
