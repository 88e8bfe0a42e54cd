/*
 * Records a file's name, modification time and size. Entries are ordered by name with
 * String.compareTo, which is case-sensitive and throws on a null name.
 */
package com.media.zatashima.studio.model;

public class FileEntry implements Comparable<FileEntry> {
    public String name;
    public long dateModified;
    public long size;

    public FileEntry(String n, long t, long s) {
        name = "";
        dateModified = 0;
        size = 0;

        this.name = n;
        this.dateModified = t;
        this.size = s;
    }

    @Override
    public int compareTo(FileEntry entry) {
        return this.name.compareTo(entry.name);
    }
}
