/*
 * Copies a video given by a Uri into a temporary .mp4 named by the current time. The copy keeps
 * only the bytes from the first match of AppUtils.fileSignatureA to the end, or of fileSignatureB
 * when A is absent. FrameExtractor is then run on that copy. doInBackground does the file work;
 * onPostExecute starts extraction, forwards its progress, deletes the temporary file when a result
 * arrives and passes the result bundle on. When no signature is found or a step fails, the
 * listener gets null.
 */
package com.media.zatashima.studio.controller;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.common.primitives.Bytes;

import com.media.zatashima.studio.utils.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Arrays;

public class VideoSaveTask extends AsyncTask<Uri, Void, Boolean> {
    /**
     * Held weakly so the task does not keep the Activity alive; it is cleared once the task ends.
     */
    private WeakReference<Activity> activityRef;
    private SaveListener listener;
    public interface SaveListener {
        void onProgress(float progress);
        void onComplete(Bundle bundle);
    }
    /**
     * The name is fixed when the task is constructed.
     */
    private String outputPath = AppUtils.tempOutputDir + "/" + System.currentTimeMillis() + ".mp4";
    private int orientation;

    public VideoSaveTask(Activity activity, int orientation, SaveListener listener) {
        this.listener = listener;
        this.activityRef = new WeakReference<>(activity);
        this.orientation  = orientation;
    }

    /**
     * Bytes.indexOf gives the first match or -1, and the copy starts at the match itself, so the
     * marker is kept. For example, a marker at offset 16 in 100 bytes gives 84 bytes.
     */
    private ByteArrayOutputStream sliceAfterMarker(byte[] key, byte[] input) throws IOException {
        int i = Bytes.indexOf(input, key);
        if (i <= -1) return null;
        byte[] aftermarker = Arrays.copyOfRange(input, i, input.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(aftermarker);
        return out;
    }

    // Returns the file's bytes starting at the first known video signature, or null
    private ByteArrayOutputStream readVideoBytes(String filename) {
        RandomAccessFile memoryMappedFile = null;
        FileChannel fc = null;
        ByteArrayOutputStream out = null;
        try {
            // The whole file is mapped and copied into a heap array, so memory use grows with the
            // file size.
            memoryMappedFile = new RandomAccessFile(filename, "r");

             fc = memoryMappedFile.getChannel();
            ByteBuffer mbb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size()).
                    order(ByteOrder.nativeOrder());
            byte[] data = new byte[mbb.remaining()];
            mbb.get(data);

            fc.close();
            memoryMappedFile.close();

            // Signature A is tried before signature B.
            out = sliceAfterMarker(AppUtils.fileSignatureA, data);
            if(out!=null){ return out;}
            out = sliceAfterMarker(AppUtils.fileSignatureB, data);
            if(out!=null){  return out;}
            else return  null;
        } catch (Exception e) {
            AppUtils.logException(e);
        } finally {
            try {
                if (fc != null) fc.close();
                if (memoryMappedFile != null) memoryMappedFile.close();
            } catch (IOException e) {
                AppUtils.logException(e);
            }
        }
        
        // Reached only when an exception was caught above.
        return null;

    }

    @Override
    public Boolean doInBackground(Uri... params) {

		File direct = new File(AppUtils.tempOutputDir);
		// Creates the temporary directory before the output file is written into it.
		if(!direct.exists() || direct.isFile()) direct.mkdir();
        String filepath = AppUtils.getRealPathFromUri(activityRef.get(), params[0]);

        ByteArrayOutputStream out = readVideoBytes(filepath);

        if(out!=null){
            try {
                // The output stream is closed in finally even if the write fails.
                FileOutputStream outputStream = new FileOutputStream(outputPath);
                try {
                    out.writeTo(outputStream);
                } finally {
                    outputStream.close();
                }
                out.close();
                return true;
            }catch (Exception e){
                AppUtils.logException(e);
            }
        }
        return false;
    }

    @Override
    public void onPostExecute(final Boolean result) {

        if(result) {

            new FrameExtractor(activityRef.get(), Uri.fromFile(new File(outputPath)), -1, -1,
                    orientation, new FrameExtractor.ExtractCallback() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onResult(Bundle result, int action) {
                            try {

                                // The temporary copy is deleted once extraction reports, whatever
                                // its result.
                                new File(outputPath).delete();
                            }catch (Exception e){ AppUtils.logException(e); }
                            if(listener!=null) listener.onComplete(result);

                            if(activityRef!=null) {
                                activityRef.clear();
                            }
                        }

                        @Override
                        public void onProgress(float progress) {
                            if(listener!=null) listener.onProgress(progress);
                        }
                    }).extract();
        }else{
            // A failed copy is reported as a null bundle.
            if(listener!=null) listener.onComplete(null);
            if(activityRef!=null) {
                activityRef.clear();
            }
        }
    }
}
