/*
 * Holds one encoded output unit: payload and extra byte arrays, a length, a key-frame flag and an
 * integer type. The arrays are kept by reference, and the length is stored as given, with no check
 * against data.length. Only data and extra can be replaced after construction.
 */
package com.media.zatashima.studio.model;

public class EncodedPacket {
    private byte[] data;
    private byte[] extra;
    private int length;
    private boolean keyFrame;
    private int type;

    public EncodedPacket( byte[] data, byte[] extra,
                          int length, boolean keyFrame, int type){
        this.data = data;
        this.extra = extra;
        this.length = length;
        this.keyFrame = keyFrame;
        this.type = type;
    }

    public byte[] getData() {
        return data;
    }

    public int getLength() {
        return length;
    }

    public byte[] getExtra() { return extra;}

    public int getType() { return type; }

    public boolean isKeyFrame(){
        return keyFrame;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setExtra(byte[] extra) {
        this.extra = extra;
    }
}
