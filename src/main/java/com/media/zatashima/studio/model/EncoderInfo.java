/*
 * Carries the encoder's width, height and bitrate as public fields.
 */
package com.media.zatashima.studio.model;

public class EncoderInfo {
    public int width;
    public int height;
    public int bitrate;

    public EncoderInfo(int width, int height, int bitrate) {
        // Integer division rounds down to a multiple of 8: 1083 becomes 1080 and 7 becomes 0.
        this.width = ((width / 8) * 8);
        this.height = ((height / 8) * 8);
        this.bitrate = bitrate;
    }

    @Override
    public String toString() {
        return "EncoderInfo : width: " + this.width + " height: " + this.height + " bitrate: " + this.bitrate;
    }
}
