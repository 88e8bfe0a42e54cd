/*
 * Turns a batch of images, GIF frames or videos into bitmaps on a fixed thread pool, stores each
 * one in a BitmapInfo slot of a caller-supplied list, and reports which slot indices failed. The
 * caller first calls start with the number of expected items; it sets the total, resets the shared
 * counter and failed list, and creates the pool. Then load, loadAt or loadVideo queue one task per
 * source. Each task saves its bitmaps by slot index, adds to the atomic completed count and posts
 * progress on the UI thread. The task that sees the count reach the total releases the retriever
 * and hands the failed indices to the listener on the UI thread.
 */
package com.media.zatashima.studio.controller;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.media.zatashima.studio.decoder.FrameIterator;
import com.media.zatashima.studio.decoder.GifDecoder;
import com.media.zatashima.studio.model.BitmapInfo;
import com.media.zatashima.studio.utils.AppUtils;
import com.media.zatashima.studio.utils.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class FrameLoader {

    /**
     * Optional; when set it is given percentages on the UI thread.
     */
    private ExportDialogs.ValueChangeListener progressListener;
    /**
     * Shared by all worker threads. It is created by start, so start has to run before any task
     * reaches the counting step.
     */
    volatile AtomicInteger completedCount;
    private int total = 0;
    private Context context;
    private LoadListener listener;
    private MediaMetadataRetriever retriever;
    private ArrayList<BitmapInfo> bitmaps;
    /**
     * Only changed through the synchronized addFailed. The same list object is what the listener
     * receives.
     */
    private ArrayList<Integer> failedIndices;
    /**
     * Guards completion so the release and listener call happen just once per batch.
     */
    boolean finished = false;
    private ExecutorService executor;

    public FrameLoader(Context ctx, ArrayList<BitmapInfo> bitmaps){
        this.bitmaps = bitmaps;
        this.context = ctx;
    }

    /**
     * Resolves the content Uri to a file path and decodes it limited to AppUtils.maxPixels. A null
     * return is treated as a failed item by the callers.
     */
    private Bitmap decodeBitmap(Uri uri) {
        String path = ImageUtils.getPathFromUri(context.getContentResolver(), uri);
        return ImageUtils.getBitmapFromPath(path, AppUtils.maxPixels, false);
    }

    private void notifyProgress(int action){
        if(progressListener!=null) {
            // Fraction of the batch done. For example, 30 of 60 done gives 0.5, which is reported
            // as 50 for most actions and as 70 + 0.5 * 30 = 85 for action 4360.
            float progress = (float) completedCount.get() / total;
            // action 4360 reports its progress in the 70-100 range
            if (action != 4360)
                progressListener.onValueChanged(progress * 100f);
            else
                progressListener.onValueChanged(70f + progress * 30f);
        }
    }

    /**
     * A synchronized test-and-set: only the first caller gets true, even when several threads see
     * the count equal the total at the same moment.
     */
    private synchronized boolean markFinished() {
        if (finished) return false;
        finished = true;
        return true;
    }

    private synchronized void addFailed(int index) {
        failedIndices.add(index);
    }

    /**
     * Creates the pool here if start has not done so. It uses 2 threads when AppUtils.isLowMemory
     * is true, otherwise 4, and runs them at maximum priority.
     */
    private void enqueue(Uri uri, int index, int action, long startMs, long endMs) {
        LoadRequest request = new LoadRequest(uri, index);
        if (executor == null) {
            int priority = Thread.MAX_PRIORITY;
            AppUtils.ThreadPriorityFactory tpf = new AppUtils.ThreadPriorityFactory(priority);
            int cores = AppUtils.isLowMemory() ? 2 : 4;
            executor = Executors.newFixedThreadPool(cores, tpf);
        }
        Runnable task = new LoadTask(request, action, startMs, endMs);
        executor.submit(task);
    }

    private class LoadRequest {
        public Uri uri;
        public int index;

        public LoadRequest(Uri uri_, int index_) {
            this.uri = uri_;
            this.index = index_;
        }
    }

    /**
     * One queued unit of work, which runs on a pool thread.
     */
    private class LoadTask implements Runnable {
        private int action = 0;
        private final LoadRequest request;
        private final long startMs, endMs;

        LoadTask(LoadRequest request, int action_, long startMs, long endMs) {
            this.request = request;
            this.action = action_;
            this.startMs = startMs;
            this.endMs = endMs;
        }

        private void notifyListener() {
            try {
                listener.onFinished(failedIndices);
            }catch (Exception e){AppUtils.logException(e);}

        }

        /**
         * Progress listeners touch the UI, so the update is posted to the main thread. This
         * requires the context to be an Activity.
         */
        private void postProgress(){
            ((Activity) context).runOnUiThread(() -> notifyProgress(action));
        }

        /**
         * Called by every task that counts as done. Only the one that finds the count equal to the
         * total goes on to clean up; for action 4360 that also includes clearing the video
         * directory.
         */
        public void finishTask(){
            postProgress();
            if (completedCount.get() == total) {
                if(action == 4360){
                    AppUtils.clearVideoDir();
                }
                if(listener!=null && markFinished()){
                    releaseRetriever();
                    ((Activity) context).runOnUiThread(this::notifyListener);
                }
            }

        }

        @Override
        public void run() {

            // An unresolvable source is recorded as failed and still counted, so the batch can
            // reach its total.
            String path = AppUtils.getRealPathFromUri(context, request.uri);
            if(path==null) {
                if (action == 4359 || action == 4360 || action == 4361) {
                    // A GIF counts all its frames, an image itself.
                    int count = action == 4361 ? total : 1;
                    // For a GIF, every slot from its index up to index + total - 1 is marked
                    // failed. For example, with index 0 and total 40, indices 0 to 39 are marked
                    // and the count jumps by 40.
                    for (int i = 0; i < count; i++) addFailed(request.index + i);
                    completedCount.getAndAdd(count);
                }
                // Action 4372 adds nothing to the count here; it only triggers the completion
                // check.
                if (action == 4359 || action == 4360 || action == 4361 || action == 4372) finishTask();
                return;
            }

            // 4361: load every frame of a GIF file
            if(action==4361) {
                // Frames come from GifDecoder one at a time through the iterator.
                FrameIterator iterator = new GifDecoder().decode(path);
                int counter = 0;
                Bitmap bitmap;

                while (iterator.hasNext()) {
                    bitmap = iterator.nextFrame().bitmap;
                    Bitmap tempBitmap;

                    // A frame that is null, 10 px high or less, or under 10 px wide is recorded as
                    // failed.
                    if (bitmap != null && !(bitmap.getHeight() <= 10 || bitmap.getWidth() < 10)) {
                        // The scale factor fits the frame under AppUtils.maxPixels. newWidth and
                        // newHeight stay 0 when the scale is 1, so no copy is made; for example,
                        // 400x300 at a scale of 0.5 becomes 200x150.
                        float scale = AppUtils.computeScaleFactor(bitmap.getWidth(), bitmap.getHeight(),
                                AppUtils.maxPixels);
                        int newWidth = 0, newHeight = 0;
                        if (scale != 1) {
                            newWidth = (int) ((bitmap.getWidth() * scale) + 0.5f);
                            newHeight = (int) ((bitmap.getHeight() * scale) + 0.5f);
                        }

                        if(newHeight!=0 && newWidth !=0){
                            tempBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
                            // Only the scaled copy is kept, so the source frame is recycled to
                            // free its memory.
                            AppUtils.recycleBitmap(bitmap);
                            bitmap = tempBitmap;
                        }

                        // Checked again because downscaling can bring a side down to 10 px or
                        // less.
                        if((bitmap.getHeight() <= 10 || bitmap.getWidth() <= 10)){
                            bitmap.recycle();
                            addFailed(request.index + counter);
                        }else{
                            // Frame k of the GIF goes into slot index + k.
                            bitmaps.get(request.index + counter).saveBitmap(bitmap, request.index + counter);
                        }
                    } else {
                        addFailed(request.index + counter);
                        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
                    }

                    counter += 1;
                    completedCount.getAndAdd(1);
                    postProgress();
                    // Decoding stops once the shared count reaches the total, so no more frames
                    // are read than the batch has slots.
                    if (completedCount.get() == total)
                        break;
                }
                // Closes the iterator once the loop ends, whether all frames were read or the
                // total was reached.
                iterator.close();

            }
            // 4359: load a single image
            else if (action == 4359) {
                Bitmap bitmap = decodeBitmap(request.uri);
                if(bitmap == null){
                    addFailed(request.index);
                    // A failed image still gets saveBitmap with null, so its slot is updated too.
                    bitmaps.get(request.index).saveBitmap(null, request.index);
                }else{
                    bitmaps.get(request.index).saveBitmap(bitmap, request.index);
                }
                completedCount.getAndAdd(1);
            // 4360: load a single image, then delete its source file
            } else if (action == 4360) {
                Bitmap bitmap = decodeBitmap(request.uri);
                if(bitmap == null){
                    addFailed(request.index);
                    bitmaps.get(request.index).saveBitmap(null, request.index);
                }else{
                    bitmaps.get(request.index).saveBitmap(bitmap, request.index);
                }
                completedCount.getAndAdd(1);

                // The path is resolved again after decoding, and the source file is removed.
                File file = new File(AppUtils.getRealPathFromUri(context, request.uri));
                if (file.exists() && file.isFile()) {
                    file.delete();
                }
            // 4372 only completes the batch; any other action stops here
            } else if (action != 4372) {
                return;
            }

            // Reached by actions 4359, 4360, 4361 and 4372 after their work is done.
            finishTask();

        }
    }

    /**
     * Calls shutdown, then shutdownNow if tasks are still running, which interrupts them. start
     * recreates the pool and the failed list but not the bitmap list or the context.
     */
    public void release() {
        if (executor != null) {
            executor.shutdown();
            if (!executor.isTerminated()) executor.shutdownNow();
            executor = null;
        }
        if (bitmaps != null) bitmaps = null;
        if (context != null) context = null;
        if (failedIndices != null) failedIndices = null;
        releaseRetriever();
    }

    /**
     * Any error from release is logged, and the reference is cleared either way.
     */
    private void releaseRetriever() {
        if (retriever != null) {
            try {
                retriever.release();
            } catch (Exception e) {
                AppUtils.logException(e);
            }
            retriever = null;
        }
    }

    public void load(Uri uri, int index, int action) {
        this.enqueue(uri, index, action, 0, 0);
    }

    /**
     * The first call opens one MediaMetadataRetriever on this source and keeps it for later calls.
     * It is released when the batch completes or on release.
     */
    public void loadVideo(Uri uri, int index, int action, long startMs, long endMs) {
        if (retriever == null) {
            retriever = new MediaMetadataRetriever();
            String path = AppUtils.getRealPathFromUri(context, uri);
            retriever.setDataSource(path);
        }

        this.enqueue(uri, index, action, startMs, endMs);
    }

    public void loadAt(Uri uri, long startMs, int index, int action) {

        this.enqueue(uri, index, action, startMs, 0);
    }

    public int getTotal() {
        return total;
    }

    public void setListener(LoadListener listener) {
        this.listener = listener;
    }

    /**
     * Any earlier pool is stopped with shutdownNow, so its queued tasks never run and its running
     * tasks are interrupted.
     */
    public void start(int n_elements) {
        this.total = n_elements;
        completedCount = new AtomicInteger(0);

        int priority = Thread.MAX_PRIORITY;
        AppUtils.ThreadPriorityFactory tpf = new AppUtils.ThreadPriorityFactory(priority);
        if(executor!=null){ executor.shutdownNow(); executor = null; }
        int cores = AppUtils.isLowMemory() ? 2 : 4;
        executor = Executors.newFixedThreadPool(cores, tpf);

        finished = false;
        failedIndices = new ArrayList<>();

    }

    public void setProgressListener(ExportDialogs.ValueChangeListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Graceful stop: tasks already queued still run, but new submissions are rejected.
     */
    public void stop() {
        if (executor == null || executor.isShutdown()) return;
        executor.shutdown();
    }

    public interface LoadListener {
        void onFinished(ArrayList<Integer> failedIndexes);
    }

}
