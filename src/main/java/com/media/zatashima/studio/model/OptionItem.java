/*
 * Describes one filter option. The title, FilterFactory filter type, id and visibility are set
 * only in the constructor, since no setters exist for them. The selection flag is the only state
 * that changes afterwards.
 */
package com.media.zatashima.studio.model;

import com.media.zatashima.studio.utils.FilterFactory;

public class OptionItem {
    private String title;
    private FilterFactory.FilterType type;
    private final int id;
    private boolean visible;
    private boolean selected = false;

    public OptionItem(String title, FilterFactory.FilterType type, int id, boolean visible) {
        this.title = title;
        this.type = type;
        this.id = id;
        this.visible = visible;
    }

    public String getTitle() {
        return title;
    }

    public int getId() {
        return id;
    }

    public FilterFactory.FilterType getType() {
        return type;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
