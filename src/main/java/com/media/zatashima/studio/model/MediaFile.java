/*
 * Serializable record for one media file in a gallery list, keyed by path. It holds the times
 * taken and added, duration, play count, orientation, list index, and favorite, lock and selection
 * state. Items sort by dateTaken ascending, and clone gives a field-by-field copy. getDateString
 * formats dateTaken lazily and caches the text.
 */
package com.media.zatashima.studio.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class MediaFile implements Serializable, Comparable<MediaFile>, Cloneable {
    /**
     * Package-private, so classes in this package can read it without calling isSelected.
     */
    boolean selected = false;
    private String tag = "";
    private String path;
    private long duration;
    private long dateAdded;
    private boolean visible = false;
    private boolean favorite = false;
    /**
     * index and orientation both start at -1 until they are set.
     */
    private int index = -1;
    private int playCount = 0;
    private long dateTaken;
    private boolean locked;
    private String dateString;
    private boolean hidden = false;
    private int orientation = -1;

    public MediaFile(String p) {
        this.path = p;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public int compareTo(MediaFile media) {
        // Sorts oldest first (time ascending): a smaller dateTaken comes earlier. Equal dates
        // compare as 0.
        long ret = getDateTaken() - media.getDateTaken();
        // Reducing the long difference to -1, 0 or 1 avoids narrowing it to int.
        if (ret == 0)
            return 0;
        else if (ret < 0)
            return -1;

        return 1;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // All fields are primitives or Strings, so the copy shares no mutable state.
        return super.clone();
    }

    public long getDuration() {
        return duration;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public int getIndex() {
        return index;
    }

    public int getOrientation() {
        return this.orientation;
    }

    public long getDateTaken() {
        return dateTaken;
    }

    public String getDateString() {
        // The day/month/year text is built on the first call and cached in dateString. It is
        // rebuilt only when the cache is null or empty, so it reflects dateTaken as it was at that
        // first call.
        if (dateString == null || dateString.isEmpty()) {
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
            formatter.setTimeZone(TimeZone.getDefault());
            this.dateString = formatter.format(new Date(this.dateTaken));
        }
        return dateString;
    }

    public int getPlayCount() {
        return playCount;
    }

    public String getPath() {
        return path;
    }

    public void incrementPlayCount() {
        playCount++;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setDuration(long d) {
        this.duration = d;
    }

    public void setDateAdded(long d) {
        this.dateAdded = d;
    }

    public void setFavorite(boolean f) {
        this.favorite = f;
    }

    public void setIndex(int i) {
        this.index = i;
    }

    public void setOrientation(int degrees) {
        orientation = degrees;
    }

    public void setDateTaken(long d) {
        this.dateTaken = d;
    }

    public void setPlayCount(int c) {
        this.playCount = c;
    }
}
