/*
 * Plain holder for a path, a text string and a long handler, each stored unchanged by the
 * constructor.
 */
package com.media.zatashima.studio.history.model;

public class StickerInfo {
    public String path;
    public long handler;
    public String textInfoStr;

    public StickerInfo(long handler, String path, String textInfoStr) {
        this.handler = handler;
        this.path = path;
        this.textInfoStr = textInfoStr;
    }
}
