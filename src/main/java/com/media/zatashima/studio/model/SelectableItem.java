/*
 * Named entry with a fixed id, name and path and a selection flag that can be toggled. Natural
 * ordering is by name through String.compareTo, which is case-sensitive and throws when a name is
 * null.
 */
package com.media.zatashima.studio.model;

public class SelectableItem implements Comparable<SelectableItem> {
    private final int id;
    private final String name;
    private final String path;
    private boolean selected = false;

    public SelectableItem(int id, String name, String path) {
        this.id = id;
        this.name = name;
        this.path = path;
    }

    @Override
    public int compareTo(SelectableItem other) {
        return this.name.compareTo(other.name);
    }

    public int getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
