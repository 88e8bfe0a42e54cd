/*
 * Serializable folder entry with a path, a display name, a count and a list of MediaFile items.
 * count is set on its own and is not derived from the list size. The list starts empty, getItems
 * returns the live list, and setItems replaces it. toString gives the name, which is null until
 * setName is called.
 */
package com.media.zatashima.studio.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MediaFolder implements Serializable {
    private String path;
    private List<MediaFile> items = new ArrayList<>();
    private int count;
    private String name;

    public String getPath() {
        return path;
    }

    public int getCount() {
        return count;
    }

    public List<MediaFile> getItems() {
        return items;
    }

    public String getName() {
        return name;
    }

    public void setPath(String p) {
        this.path = p;
    }

    public void setCount(int i) {
        this.count = i;
    }

    public void setItems(List<MediaFile> list) {
        this.items = list;
    }

    public void setName(String n) {
        this.name = n;
    }

    @Override
    public String toString() {
        return name;
    }
}
