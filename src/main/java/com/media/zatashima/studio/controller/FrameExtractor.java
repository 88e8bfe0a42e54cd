/*
 * Turns a time range of a video into JPEG frames in the app's video temp directory and returns
 * their Uris through ExtractCallback. extract() starts a chain: MetadataTask reads size and
 * duration in the background, and ProbeCallback loads ffmpeg and probes the source.
 * ProbeOutputListener parses frame rate and rotation, sizes the output and launches one or two
 * ffmpeg jobs. FrameDoneListener counts finished jobs before listing the files. The nested classes
 * share state through the outer fields, so startMs, endMs, frameRate and rotation must be set
 * before the extract methods read them.
 */
package com.media.zatashima.studio.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.decoder.FrameDecoder;
import com.media.zatashima.studio.encoder.Encoder;
import com.media.zatashima.studio.ffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.media.zatashima.studio.ffmpeg.exceptions.FFmpegNotSupportedException;
import com.media.zatashima.studio.utils.AppUtils;
import com.media.zatashima.studio.ffmpeg.FFmpegOutputListener;
import com.media.zatashima.studio.ffmpeg.FFmpegRunner;
import com.media.zatashima.studio.ffmpeg.FFmpegStateListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

public class FrameExtractor {
    private final Uri sourceUri;
    final Activity activity;
    ExtractCallback listener;
    /**
     * Range to extract in milliseconds; -1 for both bounds means the whole video. onFinish later
     * widens it, and the commands and the result bundle use the widened values.
     */
    long startMs;
    long endMs;
    float videoWidth;
    float videoHeight;
    /**
     * Raw text from the defaults and the probe output, parsed in onFinish into frameRate and
     * rotation.
     */
    String rotationText;
    String frameRateText;
    float frameRate;
    float rotation;
    /**
     * Number of ffmpeg jobs launched, 1 or 2, which is also the completion count FrameDoneListener
     * waits for before delivering.
     */
    int extractMode;
    /**
     * Frames already in use elsewhere; the frame budget is cut so that frameOffset plus the budget
     * stays within AppUtils.frameSize.
     */
    final int frameOffset;

    /**
     * Per-job signal from the extraction runs to FrameDoneListener.
     */
    public interface ExtractListener {
        void onComplete();

        void onProgress();
    }

    /**
     * Caller-facing callbacks; on the failure paths that report one, onResult receives null extras
     * and 0.
     */
    public interface ExtractCallback {
        void onStart();

        void onProgress(float progress);

        void onResult(Bundle extras, int duration);
    }

    public FrameExtractor(Activity activity, Uri uri, long startMs, long endMs, int frameOffset, ExtractCallback listener) {
        this.startMs = startMs;
        this.endMs = endMs;
        this.sourceUri = uri;
        this.activity = activity;
        this.frameOffset = frameOffset;
        this.listener = listener;
    }

    @SuppressLint("StaticFieldLeak")
    public void extract() {
        if (listener != null) {
            listener.onStart();
        }

        String sourcePath = AppUtils.getRealPathFromUri(activity, sourceUri);
        new MetadataTask(this, sourcePath).execute();
    }

    class MetadataTask extends AsyncTask<Void, Void, Long> {
        final String sourcePath;
        final FrameExtractor extractor;

        MetadataTask(FrameExtractor extractor, String sourcePath) {
            this.extractor = extractor;
            this.sourcePath = sourcePath;
        }

        @Override
        protected Long doInBackground(Void... voids) {
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                String width;
                String height;
                String duration;
                try {
                    retriever.setDataSource(sourcePath);
                    width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                } finally {
                    // Released in finally so the retriever is freed even when setDataSource or an
                    // extract call throws.
                    retriever.release();
                }

                // A missing value comes back null and parseFloat then throws, which lands in the
                // catch below and yields 0.
                extractor.videoWidth = Float.parseFloat(width);
                extractor.videoHeight = Float.parseFloat(height);
                // Defaults that stay in place when the probe output has no rotation or fps line.
                extractor.rotationText = "0.0";
                extractor.frameRateText = "30.0";

                long videoDuration = Long.parseLong(duration);

                // Only both bounds at -1 select the whole video; a mixed pair is kept as given.
                if (extractor.startMs == -1 && extractor.endMs == -1) {
                    extractor.startMs = 0;
                    extractor.endMs = videoDuration;
                }

                return videoDuration;
            } catch (Exception exception) {
                AppUtils.logException(exception);
            }

            return 0L;
        }

        /**
         * Runs on the UI thread. A non-positive duration ends the chain with a failure result;
         * otherwise ffmpeg is loaded and ProbeCallback continues.
         */
        @Override
        protected void onPostExecute(Long videoDuration) {
            super.onPostExecute(videoDuration);

            if (videoDuration <= 0) {
                //problem
                extractor.listener.onResult(null, 0);
                return;
            }

            //1.start ffmpeg probe
            FFmpegRunner runner = FFmpegRunner.getInstance(extractor.activity);
            try {
                // The duration travels with ProbeCallback so that onFinish can clamp the widened
                // end of the range.
                runner.loadBinary(new ProbeCallback(this, runner, videoDuration));
            } catch (FFmpegNotSupportedException e) {
                AppUtils.logException(e);
                extractor.listener.onResult(null, 0);
            }
        }

        class ProbeCallback implements FFmpegStateListener {
            final MetadataTask metadataTask;
            final FFmpegRunner runner;
            final Long durationMs;

            ProbeCallback(MetadataTask metadataTask, FFmpegRunner runner, Long durationMs) {
                this.metadataTask = metadataTask;
                this.runner = runner;
                this.durationMs = durationMs;
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onFailure() {
                // If the binary fails to load, extraction ends with a null result.
                metadataTask.extractor.listener.onResult(null, 0);
            }

            /**
             * Runs ffmpeg with only an input. Its console output carries the stream description
             * that ProbeOutputListener.onProgress parses.
             */
            @Override
            public void onSuccess() {
                //2.execute ffmpeg command
                String[] cmdProbe = new String[]{
                        "" + Encoder.getAuthKey(StudioActivity.getInstance()),
                        "-i",
                        metadataTask.sourcePath
                };

                try {
                    runner.execute(cmdProbe, new ProbeOutputListener(this));
                } catch (FFmpegCommandAlreadyRunningException e) {
                    AppUtils.logException(e);
                    metadataTask.extractor.listener.onResult(null, 0);
                }
            }
        }

        class ProbeOutputListener implements FFmpegOutputListener {
            final ProbeCallback probeCallback;

            ProbeOutputListener(ProbeCallback probeCallback) {
                this.probeCallback = probeCallback;
            }

            /**
             * Empties the temp directory before any frames are written, so the file counts and
             * listings in FrameDoneListener see only this run's files.
             */
            @Override
            public void onStart() {
                //3. clear video dir
                AppUtils.clearVideoDir();
            }

            /**
             * Continues whatever the probe's outcome, since onSuccess and onFailure here do
             * nothing. It derives the output size, frame budget and rate, and then launches
             * extraction.
             */
            @Override
            public void onFinish() {
                //4.execute ffmpeg command
                FrameExtractor extractor = probeCallback.metadataTask.extractor;

                // Rotation text that can't be parsed, including text with no digits, falls back to
                // 0.
                float rotation = 0;
                try {
                    rotation = Float.parseFloat(extractor.rotationText);
                } catch (Exception e) {
                    AppUtils.logException(e);
                }

                // Swapped for quarter turns: 90 gives 1 % 2 = 1 and swaps, while 180 gives 2 % 2 =
                // 0 and keeps the order.
                float width = extractor.videoWidth;
                float height = extractor.videoHeight;

                // rotated by 90 or 270 degrees: swap the dimensions
                if((rotation/90.0f)%2 != 0) {
                    width = (int) extractor.videoHeight;
                    height = (int) extractor.videoWidth;
                }

                // A factor of exactly 1.0 leaves the size untouched.
                float scale = AppUtils.computeScaleFactor((int)width, (int)height, AppUtils.maxPixels);

                if(scale != 1.0) {
                    // Rounds to nearest, then down to an even number: 1000 * 0.333 + 0.5 = 333.5
                    // becomes 333 and then 332.
                    width = ((int) (width * scale + 0.5f)) / 2 * 2;
                    height = ((int) (height * scale + 0.5f)) / 2 * 2;
                }

                // Milliseconds each frame would span if the full AppUtils.frameSize were spent on
                // the unwidened range.
                long milliSecondPerFrame = (int) ((float) (extractor.endMs - extractor.startMs) / AppUtils.frameSize);

                float frameRate;
                try {
                    frameRate = Float.parseFloat(extractor.frameRateText);
                } catch (Exception e) {
                    AppUtils.logException(e);
                    frameRate = 30.0f;
                }
                extractor.frameRate = frameRate;

                extractor.rotation = rotation;

                // Despite its name this is milliseconds per source frame: 30 fps gives 1000 / 30 =
                // 33.
                int videoFrameRate = (int)(1000 / frameRate);

                int maxFrameSize;
                int estimateSize = AppUtils.frameSize;
                // If spreading frameSize frames would sample faster than the source has frames,
                // the budget drops to the number of source frames in the range.
                if (milliSecondPerFrame < videoFrameRate) {
                    estimateSize = (int) ((extractor.endMs - extractor.startMs)/ videoFrameRate);
                }

                if(extractor.frameOffset + estimateSize > AppUtils.frameSize) {
                    maxFrameSize = AppUtils.frameSize - extractor.frameOffset;
                }
                else {
                    maxFrameSize = estimateSize;
                }

                // Despite the name this is frames per second, passed as fps=. For 10000 ms and a
                // budget of 100: (int)(10000 / 100) = 100 ms, and 1 / 100 * 1000 = 10 fps. For
                // 1000 ms with frameSize 100 at 30 fps: 10 < 33, so the budget is 1000 / 33 = 30,
                // and 1 / 33 * 1000 ≈ 30.3 fps.
                float secondPerFrame = 1.0f / ((long) (int) ((extractor.endMs - extractor.startMs) / (float)maxFrameSize)) * 1000f;

                // The range is widened by 500 ms before and 2000 ms after only here, after the
                // rate was computed from the unwidened range. At that rate the padding adds frames
                // instead of spreading the budget thinner.
                extractor.startMs -= 500;
                if (extractor.startMs < 0) {
                    extractor.startMs = 0;
                }

                extractor.endMs += 2000L;
                // Clamped to the duration read from metadata.
                if (extractor.endMs > probeCallback.durationMs) {
                    extractor.endMs = probeCallback.durationMs;
                }

                // Budgets above 30 frames are split across two ffmpeg jobs; 30 or fewer use one.
                if(maxFrameSize > 30) {
                    extractor.extractMode = 2;
                }
                else {
                    extractor.extractMode = 1;
                }


                // One counter shared by both jobs through the same listener, so each completion
                // increments the same count.
                AtomicInteger i = new AtomicInteger();
                i.set(0);
                FrameDoneListener listener = new FrameDoneListener(this, i, (float)maxFrameSize);
                MetadataTask metadataTask = probeCallback.metadataTask;

                // The halves write files prefixed frame_0_ and frame_1_, so ffmpeg's names from
                // the two jobs differ.
                if(extractor.extractMode == 2) {
                    metadataTask.extractor.extractFirstHalfFrames(metadataTask.sourcePath, (int) width, (int) height, secondPerFrame, maxFrameSize, listener);
                    metadataTask.extractor.extractSecondHalfFrames(metadataTask.sourcePath, (int) width, (int) height, secondPerFrame, maxFrameSize, listener);
                }
                else {
                    metadataTask.extractor.extractFrames(metadataTask.sourcePath, (int) width, (int) height, secondPerFrame, maxFrameSize, listener);
                }
            }

            /**
             * Parses the probe's stream lines. For a line like "video: h264, yuv420p, 1920x1080,
             * 29.97 fps, ..." the first comma piece holding fps is stripped to its digits and
             * dots, leaving "29.97". Lines containing fps are checked first, so a line with both
             * only updates the frame rate.
             */
            @Override
            public void onProgress(String output) {

                if (output != null) {
                    if (output.contains("fps")) {
                        String temp = output.toLowerCase().trim();
                        String[] arr = temp.split(",");
                        for (String value : arr) {
                            if (value.contains("fps")) {
                                probeCallback.metadataTask.extractor.frameRateText = value.replaceAll("[^0-9.]+", "");
                                break;
                            }
                        }
                        AppUtils.logDebug("TAG", "frame rate: " + probeCallback.metadataTask.extractor.frameRateText);
                    } else if (output.toLowerCase().contains("rotat")) {
                        // Keeps only the digits and dots of the whole line, e.g. "rotate : 90"
                        // gives "90".
                        // Newer ffmpeg prints "displaymatrix: rotation of -90.00 degrees" instead.
                        probeCallback.metadataTask.extractor.rotationText = output.replaceAll("[^0-9.]+", "");
                        AppUtils.logDebug("TAG", "orientation: " + probeCallback.metadataTask.extractor.rotationText);
                    }
                }
            }

            @Override
            public void onSuccess(String output) {

            }

            @Override
            public void onFailure(String output) {

            }
        }

        /**
         * Receives completion and progress from the extraction jobs; in two-job mode both halves
         * share this one instance.
         */
        class FrameDoneListener implements ExtractListener {

            final ProbeOutputListener probeOutput;
            final AtomicInteger counter;
            final float frameCount;

            FrameDoneListener(ProbeOutputListener probeOutput, AtomicInteger counter, float frameCount) {
                this.probeOutput = probeOutput;
                this.counter = counter;
                this.frameCount = frameCount;
            }

            @Override
            public void onComplete() {
                FrameExtractor extractor = probeOutput.probeCallback.metadataTask.extractor;
                //check task completed
                if (counter.incrementAndGet() == extractor.extractMode) {
                    if (extractor.listener != null) {
                        //5. deliver the extracted frames
                        Bundle extras = new Bundle();

                        File tempDir = new File(AppUtils.videoTempDir);
                        ArrayList<Uri> imageList = new ArrayList<>();
                        if (tempDir.isDirectory()) {
                            // Every file in the temp directory is included, which is why the probe
                            // stage empties it first.
                            for (File image : tempDir.listFiles()) {
                                if (image != null) {
                                    imageList.add(Uri.fromFile(image));
                                }
                            }
                        }

                        // Uris compare by their string form, so the zero-padded names sort in
                        // frame order and frame_0_ files come before frame_1_ files.
                        Collections.sort(imageList);
                        extras.putParcelableArrayList("selected_list", imageList);
                        extras.putLong("video_start", extractor.startMs);
                        extras.putLong("video_end", extractor.endMs);
                        extras.putInt("input_type", 4360);

                        // The reported duration is the widened range. For example, 0 to 1000 ms
                        // becomes 0 to 3000 ms unless the video's duration clamps it.
                        extractor.listener.onResult(extras, (int) (extractor.endMs - extractor.startMs));
                    }
                }

            }

            /**
             * Progress is the file count over the budget, scaled to 70. With a budget of 100, 50
             * files give 35; once the count reaches 100 it is replaced by 65, giving 45.5.
             */
            @Override
            public void onProgress() {
                FrameExtractor extractor = probeOutput.probeCallback.metadataTask.extractor;

                File tempDir = new File(AppUtils.videoTempDir);
                if (tempDir.list() != null) {
                    int count = 0;
                    if (extractor.listener != null) {
                        count = tempDir.list().length;
                        if (count >= frameCount) {
                            count = (int) (frameCount * 0.65f);
                        }
                        extractor.listener
                                .onProgress(((float) count / frameCount) * 70f);
                    }
                }
            }
        }
    }

    /**
     * Reads startMs, endMs, frameRate and rotation from the fields at call time, so onFinish must
     * update them first.
     */
    final void extractFrames(String sourcePath, int width, int height, float secondPerFrame, float maxFrameSize, ExtractListener listener) {
        FFmpegRunner runner = FFmpegRunner.getInstance(activity);

        String size = width + "x" + height;
        // -ss before -i seeks the input. -map 0 with -map -0:a keeps every stream except audio,
        // and the image2 muxer writes numbered JPEGs at qscale 2 into the temp directory.
        String[] cmd = new String[]{
                "" + Encoder.getAuthKey(StudioActivity.getInstance()),
                "-accurate_seek",
                "-ss",
                AppUtils.formatDuration(startMs, true),
                "-i",
                sourcePath,
                "-t",
                AppUtils.formatDuration(endMs - startMs, false),
                "-map",
                "0",
                "-map",
                "-0:a",
                "-vf",
                "fps=" + secondPerFrame,
                "-f",
                "image2",
                "-s",
                size,
                "-qscale:v",
                "2",
                "-threads",
                "8",
                AppUtils.videoTempDir + "/frame_0_%04d.jpg",

        };
        try {
            runner.execute(cmd, new FFmpegOutputListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onFinish() {
                    // Below API 21 there is no decoder fallback and the job completes directly.
                    if (Build.VERSION.SDK_INT >= 21) {
                        File tempDir = new File(AppUtils.videoTempDir);
                        // An empty directory after ffmpeg finishes triggers FrameDecoder on the
                        // same range, rate, budget and rotation.
                        if (tempDir.isDirectory() && tempDir.listFiles().length == 0) {
                            // ffmpeg wrote no frames, decode them directly
                            FrameDecoder decoder = new FrameDecoder();

                            // Decoder callbacks are posted to the UI thread with runOnUiThread
                            // before reaching the listener.
                            decoder.decode(sourcePath, AppUtils.videoTempDir, new FrameDecoder.DecodeCallback() {
                                @Override
                            public void onProgress() {
                                activity.runOnUiThread(() -> {
                                    if (listener != null) {
                                        listener.onProgress();
                                    }
                                });
                            }

                            @Override
                            public void onComplete() {
                                activity.runOnUiThread(() -> {
                                    if (listener != null) {
                                        listener.onComplete();
                                    }
                                });
                            }
                        }, startMs, endMs, secondPerFrame, frameRate, maxFrameSize, (int)rotation);
                        } else if (listener != null) {
                            listener.onComplete();
                        }
                    } else if (listener != null) {
                        listener.onComplete();
                    }
                }

                @Override
                public void onProgress(String output) {
                    // Each ffmpeg output line counts as a progress tick; the listener recounts the
                    // directory itself.
                    if (listener != null) {
                        listener.onProgress();
                    }
                }

                @Override
                public void onFailure(String output) {

                }

                @Override
                public void onSuccess(String output) {

                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // This failure goes to the caller's callback, not to the per-job listener, so no
            // completion is counted.
            AppUtils.logException(e);
            if (this.listener != null) {
                this.listener.onResult(null, 0);
            }
        }
    }

    /**
     * Covers the first half of the widened range plus one millisecond past the midpoint, writing
     * frame_0_ files.
     */
    final void extractFirstHalfFrames(String sourcePath, int width, int height, float secondPerFrame, float maxFrameSize, ExtractListener listener) {
        FFmpegRunner runner = FFmpegRunner.getInstance(activity);

        String size = width + "x" + height;

        // For a range of 0 to 10000 ms, the length passed to -t is (int)(10000 / 2) + 1 = 5001 ms.
        String[] cmd = new String[]{
                "" + Encoder.getAuthKey(StudioActivity.getInstance()),
                "-accurate_seek",
                "-ss",
                AppUtils.formatDuration(startMs, true),
                "-i",
                sourcePath,
                "-t",
                AppUtils.formatDuration((int)((endMs - startMs)  / 2f) + 1, false),
                "-map",
                "0",
                "-map",
                "-0:a",
                "-vf",
                "fps=" + secondPerFrame,
                "-f",
                "image2",
                "-s",
                size,
                "-qscale:v",
                "2",
                "-threads",
                "8",
                AppUtils.videoTempDir + "/frame_0_%04d.jpg"
        };

        try {
            runner.execute(cmd, new FFmpegOutputListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onFinish() {
                    if (Build.VERSION.SDK_INT >= 21) {
                        File tempDir = new File(AppUtils.videoTempDir);
                        if (tempDir.isDirectory() && tempDir.listFiles().length == 0) {
                            // ffmpeg wrote no frames, decode them directly

                            FrameDecoder decoder = new FrameDecoder();
                            decoder.decode(sourcePath, AppUtils.videoTempDir, new FrameDecoder.DecodeCallback() {
                                @Override
                                public void onProgress() {
                                    activity.runOnUiThread(() -> {
                                        if (listener != null) {
                                            listener.onProgress();
                                        }
                                    });
                                }

                                @Override
                                public void onComplete() {
                                    activity.runOnUiThread(() -> {
                                        if (listener != null) {
                                            listener.onComplete();
                                        }
                                    });
                                }
                            }, startMs, endMs, secondPerFrame, frameRate, maxFrameSize, (int)rotation);
                        } else if (listener != null) {
                            listener.onComplete();
                        }
                    } else if (listener != null) {
                        listener.onComplete();
                    }
                }

                @Override
                public void onProgress(String output) {
                    AppUtils.logDebug("TAG123", output);
                    if (listener != null) {
                        listener.onProgress();
                    }
                }

                @Override
                public void onFailure(String output) {

                }

                @Override
                public void onSuccess(String output) {

                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            AppUtils.logException(e);
            // Reported once: the listener is dropped, so the other half delivers nothing.
            if (this.listener != null) {
                this.listener.onResult(null, 0);
                this.listener = null;
            }
        }
    }

    /**
     * Covers the rest of the range from 10 ms before the midpoint, writing frame_1_ files; its
     * onFinish has no decoder fallback.
     */
    final void extractSecondHalfFrames(String sourcePath, int width, int height, float secondPerFrame, float maxFrameSize, ExtractListener listener) {
        FFmpegRunner runner = FFmpegRunner.getInstance(activity);

        // For 0 to 10000 ms, newStart is 0 + 5000 - 10 = 4990 and the length is 10000 - 4990 + 10
        // = 5020 ms, so it overlaps the first half's 0 to 5001 ms by 11 ms.
        int newStart = (int)(startMs + ((endMs - startMs)  / 2f) - 10);

        String size = width + "x" + height;

        String[] cmd = new String[]{
                "" + Encoder.getAuthKey(StudioActivity.getInstance()),
                "-accurate_seek",
                "-ss",
                AppUtils.formatDuration(newStart, true),
                "-i",
                sourcePath,
                "-t",
                AppUtils.formatDuration(endMs - newStart + 10, false),
                "-map",
                "0",
                "-map",
                "-0:a",
                "-vf",
                "fps=" + secondPerFrame,
                "-f",
                "image2",
                "-s",
                size,
                "-qscale:v",
                "2",
                "-threads",
                "8",
                AppUtils.videoTempDir + "/frame_1_%04d.jpg"
        };

        try {
            runner.execute(cmd, new FFmpegOutputListener() {

                @Override
                public void onStart() {

                }

                @Override
                public void onFinish() {
                    // Counts toward the two-job total in FrameDoneListener.
                    if (listener != null) {
                        listener.onComplete();
                    }
                }

                @Override
                public void onProgress(String output) {
                    if (listener != null) {
                        listener.onProgress();
                    }
                }

                @Override
                public void onFailure(String output) {

                }

                @Override
                public void onSuccess(String output) {

                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            AppUtils.logException(e);
            // Reported once: the listener is dropped, so the other half delivers nothing.
            if (this.listener != null) {
                this.listener.onResult(null, 0);
                this.listener = null;
            }
        }
    }
}
