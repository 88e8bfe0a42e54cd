/*
 * Tracks the FFmpeg command that VideoFromImagesTask starts to encode saved JPEG frames into a
 * video. Progress lines become the second half of the export percentage. Success adds the file to
 * the media store and opens a share dialog. Finish deletes the temp frames, ends the export
 * indicator and refreshes the current fragment's menu after 850 ms on the main thread.
 */
package com.media.zatashima.studio.utils;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.media.zatashima.studio.R;
import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.controller.ExportController;
import com.media.zatashima.studio.editor.ShareVideoFragment;
import com.media.zatashima.studio.ffmpeg.FFmpegOutputListener;

import java.io.File;
import java.util.ArrayList;

class ImagesVideoListener implements FFmpegOutputListener {
    final VideoFromImagesTask task;

    ImagesVideoListener(VideoFromImagesTask task) {
        this.task = task;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onFinish() {
        AppUtils.clearTempOutputDir();

        Handler mHandler = new Handler(task.context.getMainLooper());
        mHandler.postDelayed(() -> {
            ((StudioActivity) task.context).getCurrentFragment().refreshMenu();
        }, 850);

        AppUtils.logDebug("TAG2", "finish2: " + (System.currentTimeMillis() - task.startTime));

        ExportController.finish();
    }

    @Override
    public void onProgress(String message) {
        AppUtils.logDebug("TAG2", message);
        try {
            if (message.startsWith("frame=")) {
                int indF = message.indexOf("fps=");
                String substr = message.substring(6, indF - 1).trim();
                // Rendering filled the first half, so encoded frames map onto 50 to 100: with
                // frameCount 80, a line starting "frame=   40 fps=" gives 40 * 50 / 80 + 50 = 75.
                // A line in another shape, or frameCount 0, throws and is only logged.
                ExportController.update(String.valueOf(Integer.parseInt(substr) * 50 / task.frameCount + 50));
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    @Override
    public void onSuccess(String message) {
        AppUtils.scanMediaFile(task.context, task.outputPath);
        try {
            Bundle args = new Bundle();
            ArrayList<Uri> list = new ArrayList<>();
            list.add(Uri.fromFile(new File(task.outputPath)));
            args.putParcelableArrayList("selected_list", list);
            args.putInt("input_type", 4360);
            args.putBoolean("is_very_high_quality_result", task.quality >= 100);
            ShareVideoFragment mShareVideoFragment = new ShareVideoFragment();
            mShareVideoFragment.setArguments(args);
            mShareVideoFragment.show(((StudioActivity) task.context).getSupportFragmentManager().beginTransaction(), null);
        } catch (Exception e) {
            // This is the fallback when the dialog cannot be shown: the toast names the file from
            // its parent folder onward, so /sdcard/Studio/a.mp4 becomes Studio/a.mp4.
            int ind = task.outputPath.indexOf(new File(task.outputPath).getParentFile().getName());
            String fileName = task.outputPath.substring(ind);

            Handler mHandler = new Handler(task.context.getMainLooper());
            mHandler.post(() -> Toast.makeText(task.context, task.context.getResources().getString(R.string.saved_in_ps, fileName), Toast.LENGTH_LONG).show());
        }
    }

    @Override
    public void onFailure(String message) {
        Toast.makeText(task.context, R.string.failure_save_as_video, Toast.LENGTH_LONG).show();
    }
}
