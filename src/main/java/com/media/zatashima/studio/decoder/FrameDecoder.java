package com.media.zatashima.studio.decoder;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.media.zatashima.studio.utils.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

/**
 * Fallback frame grabber for FrameExtractor when ffmpeg wrote no frames. It works on its own
 * thread, and the callbacks come from that thread.
 */
public class FrameDecoder {

    public interface DecodeCallback {
        void onProgress();

        void onComplete();
    }

    /**
     * Writes up to maxFrames JPEGs from startMs to endMs, outFps apart, named
     * TEMP_FRAME_0_NNNN.jpg. The retriever hands frames out already turned by the video's rotation,
     * so the name carries 0 and ImageUtils does not turn them again.
     */
    public void decode(String src, String outDir, DecodeCallback callback, long startMs, long endMs,
                       float outFps, float srcFps, float maxFrames, int rotation) {
        new Thread(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(src);
                new File(outDir).mkdirs();
                float step = 1000f / (outFps > 0 ? outFps : srcFps > 0 ? srcFps : 30f);
                int count = 0;
                for (float t = startMs; t < endMs && count < maxFrames; t += step) {
                    Bitmap frame = retriever.getFrameAtTime((long) (t * 1000), MediaMetadataRetriever.OPTION_CLOSEST);
                    if (frame == null) {
                        continue;
                    }
                    String name = String.format(Locale.US, "TEMP_FRAME_0_%04d.jpg", count++);
                    try (FileOutputStream out = new FileOutputStream(new File(outDir, name))) {
                        frame.compress(Bitmap.CompressFormat.JPEG, 95, out);
                    }
                    frame.recycle();
                    callback.onProgress();
                }
            } catch (Exception e) {
                AppUtils.logException(e);
            } finally {
                try {
                    retriever.release();
                } catch (Exception e) {
                    AppUtils.logException(e);
                }
            }
            callback.onComplete();
        }).start();
    }
}
