package com.media.zatashima.studio.model;

/**
 * Natural order is by name only, using case-sensitive String order.
 */
public class FileEntry implements Comparable<FileEntry> {
    public String name;
    public long size;
    public long dateModified;

    public FileEntry(String n, long s, long t) {
        name = "";
        size = 0;
        dateModified = 0;

        this.name = n;
        this.size = s;
        this.dateModified = t;
    }

    @Override
    public int compareTo(FileEntry entry) {
        return this.name.compareTo(entry.name);
    }
}
