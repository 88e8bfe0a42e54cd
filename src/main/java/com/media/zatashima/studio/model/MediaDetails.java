/*
 * Describes one media item: path, MIME type, size, date added, dimensions, bitrate, title, album,
 * artist and view count, plus flag fields. Natural ordering puts the newest dateAdded first, and
 * clone gives a field-by-field copy. dateAdded is handed to java.util.Date, so both the day string
 * and toString read it as milliseconds since the epoch.
 */
package com.media.zatashima.studio.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class MediaDetails implements Comparable<MediaDetails>, Cloneable {
    private String album;
    private String artist;
    private String title;
    private int width;
    private int viewCount;
    private int height;
    private long size;
    private long dateAdded;
    private boolean enabled = false;
    private String subtitle = null;
    private boolean flagged = false;
    private boolean starred = false;
    private String path;
    private String mimeType;
    /**
     * Stays -1 until setBitrate is called.
     */
    private int bitrate = -1;
    private boolean hidden = false;

    public MediaDetails() {

    }

    public MediaDetails(String path) {
        this.path = path;
    }

    public MediaDetails(String path, String mime, long date, long s) {
        this.path = path;
        this.mimeType = mime;
        this.dateAdded = date;
        this.size = s;
    }

    public void setPath(String p) {
        path = p;
    }

    public void setTitle(String t) {
        this.title = t;
    }

    public void setEnabled( boolean e) {
        enabled = e;
    }

    public void setWidth( int width) {
        this.width = width;
    }

    public void setAlbum( String alb) {
        this.album = alb;
    }

    public void setHeight( int height) {
        this.height = height;
    }

    @Override
    public int compareTo(MediaDetails media) {
        // Subtracts this item's date from the other one's, so a larger dateAdded sorts earlier:
        // this=200 and other=100 give -100, which returns -1. Reducing the difference to -1, 0 or
        // 1 avoids narrowing the long to int.
        long ret = media.getDateAdded() - getDateAdded();
        if (ret == 0)
            return 0;
        else if (ret < 0)
            return -1;

        return 1;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Every field is a primitive or a String, so the shallow copy from Object.clone shares no
        // mutable state.
        return super.clone();
    }

    public int getBitrate() {
        return bitrate;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public String getDateString(){
        // A new formatter on each call keeps nothing shared between threads. The result is
        // day/month/year in the device's default zone.
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        formatter.setTimeZone(TimeZone.getDefault());
        return formatter.format(new Date(this.dateAdded));
    }

    public String getMimeType() {
        return mimeType;
    }

    public int getViewCount(){
        return viewCount;
    }

    public String getArtist() {
        return artist;
    }

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }

    public void incrementViewCount() {
        this.viewCount++;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isStarred() {
        return starred;
    }

    @Override
    public String toString() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getDefault());

        // toString formats dateAdded to the second, parses that text back with a second formatter
        // in the same default zone, and returns Date.toString of the result, so milliseconds are
        // dropped. If parsing fails, the formatted text itself is returned.
        SimpleDateFormat inSdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        String source = sdf.format(new Date(this.dateAdded));
        String converted = null;
        try {
            Date tmp = inSdf.parse(source);
            converted = tmp.toString();
        } catch (ParseException e) {
            // silent
        }

        return converted == null ? source : converted;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    public void setBitrate( int bitrate) {
        this.bitrate = bitrate;
    }

    public void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public long getSize() {
        return size;
    }

    public String getAlbum() {
        return album;
    }
}
