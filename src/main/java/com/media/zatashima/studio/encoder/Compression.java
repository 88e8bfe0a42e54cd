package com.media.zatashima.studio.encoder;

import android.opengl.GLES20;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * The editor's frame cache: raw RGBA pixel files under .gif_editor, stored deflated.
 */
public class Compression {

    public static void remove(String path) {
        //noinspection ResultOfMethodCallIgnored
        new File(path).delete();
    }

    public static void CompressSimple(byte[] rawRgba, String path) {
        Deflater deflater = new Deflater(Deflater.BEST_SPEED);
        try (DeflaterOutputStream out = new DeflaterOutputStream(new FileOutputStream(path), deflater)) {
            out.write(rawRgba);
        } catch (IOException e) {
            remove(path);
        } finally {
            deflater.end();
        }
    }

    /**
     * The pixels written by CompressSimple, in a direct buffer of width * height * 4 bytes.
     */
    public static ByteBuffer read(String path, int width, int height) throws IOException {
        byte[] pixels = new byte[width * height * 4];
        try (DataInputStream in = new DataInputStream(new InflaterInputStream(new FileInputStream(path)))) {
            in.readFully(pixels);
        }
        ByteBuffer buffer = ByteBuffer.allocateDirect(pixels.length).order(ByteOrder.nativeOrder());
        buffer.put(pixels).position(0);
        return buffer;
    }

    /**
     * Uploads the cached frame into the texture bound to GL_TEXTURE_2D. False when the file is
     * missing or holds fewer pixels than width * height.
     */
    public static boolean loadTexture(int width, String path, int height) {
        if (path == null || width <= 0 || height <= 0) {
            return false;
        }
        try {
            ByteBuffer pixels = read(path, width, height);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
