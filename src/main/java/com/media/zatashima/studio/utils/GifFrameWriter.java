package com.media.zatashima.studio.utils;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Writes a looping GIF89a from frames already quantised by the GifPartEncoders: each frame with
 * its own 256-colour table, LZW image data and the delay given to Init (1/100 s). A frame whose
 * type carries GifQuantizer.TRANSPARENT uses index 0 as transparent. Every frame covers the whole
 * canvas and is cleared to the transparent background before the next one.
 */
public class GifFrameWriter {
    private static OutputStream out;
    private static int delay;

    public static void Init(Context context, String path, int width, int height, int delayCs) {
        try {
            out = new BufferedOutputStream(new FileOutputStream(path));
            delay = delayCs;
            out.write("GIF89a".getBytes("US-ASCII"));
            writeShort(width);
            writeShort(height);
            // No global colour table, 8-bit colour resolution, background index 0.
            out.write(new byte[]{0x70, 0, 0});
            // NETSCAPE2.0 application extension: loop forever.
            out.write(new byte[]{0x21, (byte) 0xFF, 11});
            out.write("NETSCAPE2.0".getBytes("US-ASCII"));
            out.write(new byte[]{3, 1, 0, 0, 0});
        } catch (IOException e) {
            AppUtils.logException(e);
            out = null;
        }
    }

    public static void AddFrame(int width, int height, byte[] colorMap, byte[] indexedPixels, boolean first, boolean keyFrame, int type) {
        if (out == null) {
            return;
        }
        try {
            boolean transparent = (type & GifQuantizer.TRANSPARENT) != 0;
            // Graphic control: disposal 2 (restore to the transparent background) for every frame,
            // so the transparent pixels of the next frame never show this one.
            out.write(new byte[]{0x21, (byte) 0xF9, 4, (byte) ((2 << 2) | (transparent ? 1 : 0))});
            writeShort(delay);
            out.write(new byte[]{0, 0});
            // Image descriptor covering the whole canvas, with a 256-entry local colour table.
            out.write(0x2C);
            writeShort(0);
            writeShort(0);
            writeShort(width);
            writeShort(height);
            out.write(0x87);
            out.write(colorMap, 0, 768);
            writeLzw(indexedPixels, width * height);
        } catch (IOException e) {
            AppUtils.logException(e);
        }
    }

    public static void Close() {
        if (out == null) {
            return;
        }
        try {
            out.write(0x3B);
            out.close();
        } catch (IOException e) {
            AppUtils.logException(e);
        }
        out = null;
    }

    private static void writeShort(int value) throws IOException {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }

    // LZW state: codes start at 9 bits after the 256 colours, clear (256) and end (257), and grow
    // to 12 bits; a full table is cleared.
    private static final int HASH_SIZE = 5003;
    private static int bits;
    private static int maxCode;
    private static int nextCode;
    private static boolean cleared;
    private static int bitBuffer;
    private static int bitCount;
    private static byte[] block = new byte[256];
    private static int blockSize;

    private static void writeLzw(byte[] pixels, int length) throws IOException {
        int[] keys = new int[HASH_SIZE];
        int[] codes = new int[HASH_SIZE];
        Arrays.fill(keys, -1);
        out.write(8);
        bits = 9;
        maxCode = 511;
        nextCode = 258;
        cleared = false;
        bitBuffer = 0;
        bitCount = 0;
        blockSize = 0;
        writeCode(256);
        int prefix = pixels[0] & 0xFF;
        for (int i = 1; i < length; i++) {
            int c = pixels[i] & 0xFF;
            int key = (c << 12) | prefix;
            int h = key % HASH_SIZE;
            while (keys[h] != -1 && keys[h] != key) {
                h = (h + 1) % HASH_SIZE;
            }
            if (keys[h] == key) {
                prefix = codes[h];
                continue;
            }
            writeCode(prefix);
            prefix = c;
            if (nextCode < 4096) {
                keys[h] = key;
                codes[h] = nextCode++;
            } else {
                Arrays.fill(keys, -1);
                nextCode = 258;
                cleared = true;
                writeCode(256);
            }
        }
        writeCode(prefix);
        writeCode(257);
        if (bitCount > 0) {
            writeByte(bitBuffer & 0xFF);
        }
        flushBlock();
        out.write(0);
    }

    private static void writeCode(int code) throws IOException {
        bitBuffer |= code << bitCount;
        bitCount += bits;
        while (bitCount >= 8) {
            writeByte(bitBuffer & 0xFF);
            bitBuffer >>>= 8;
            bitCount -= 8;
        }
        // The decoder widens its codes one entry later than the table grows, so the width follows
        // the code count after this code is out.
        if (nextCode > maxCode || cleared) {
            if (cleared) {
                bits = 9;
                cleared = false;
            } else {
                bits++;
            }
            maxCode = bits == 12 ? 4096 : (1 << bits) - 1;
        }
    }

    private static void writeByte(int b) throws IOException {
        block[blockSize++] = (byte) b;
        if (blockSize == 255) {
            flushBlock();
        }
    }

    private static void flushBlock() throws IOException {
        if (blockSize > 0) {
            out.write(blockSize);
            out.write(block, 0, blockSize);
            blockSize = 0;
        }
    }
}
