/*
 * Watches the ffmpeg video encode started by VideoExportCallback. Progress lines become
 * percentages through ExportController.update. On success the file is scanned and a share fragment
 * opens, with a toast as the fallback. onFinish always calls ExportController.finish(), which also
 * ends the export after onFailure.
 */
package com.media.zatashima.studio.controller;

import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.media.zatashima.studio.R;
import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.editor.ShareVideoFragment;
import com.media.zatashima.studio.utils.AppUtils;
import com.media.zatashima.studio.ffmpeg.FFmpegOutputListener;

import java.io.File;
import java.util.ArrayList;

class VideoExportListener implements FFmpegOutputListener {
    final VideoExportCallback outer;

    VideoExportListener(VideoExportCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onSuccess(String message) {
        // Scans the file so it appears in the media store even if the fragment below can't be
        // shown.
        AppUtils.scanMediaFile(outer.context, outer.outputPath);
        try {
            Bundle mediaInfo = new Bundle();
            ArrayList<Uri> arrayList = new ArrayList();
            arrayList.add(Uri.fromFile(new File(outer.outputPath)));
            mediaInfo.putParcelableArrayList("selected_list", arrayList);
            mediaInfo.putInt("input_type", 4361);

            ShareVideoFragment shareVideoFragment = new ShareVideoFragment();
            shareVideoFragment.setArguments(mediaInfo);
            shareVideoFragment.show(StudioActivity.getInstance().getSupportFragmentManager().beginTransaction(), null);
        } catch (Exception e) {
            AppUtils.logException(e);
            // Trims the path so it starts at the parent folder's name. For example,
            // "/sdcard/Movies/out.mp4" becomes "Movies/out.mp4". indexOf finds the first match, so
            // a folder name that also appears earlier in the path makes the shown text longer.
            int indexDir = outer.outputPath.indexOf(new File(outer.outputPath).getParentFile().getName());
            String saveDir = outer.outputPath.substring(indexDir);
            Toast.makeText(outer.context, outer.context.getResources()
                    .getString(R.string.saved_in_ps, saveDir), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onFailure(String message) {
        // Only shows a toast. The dialog is closed when onFinish calls finish().
        Toast.makeText(outer.context, R.string.failure_save_as_video, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onProgress(String message) {
        AppUtils.logDebug("TAG2", message);
        // A frame count of 0 turns progress off. Otherwise the frame number is capped at the count
        // before the percentage is taken, so 130 of 120 frames shows as 100. Lines without "fps="
        // throw inside the try block and are logged.
        if (outer.frameCount > 0) {
            try {
                String line = message;
                if (line.startsWith("frame=")) {
                    int fc = Integer.valueOf(line.substring(6, line.indexOf("fps=") - 1).trim());
                    ExportController.update(String.valueOf((fc > outer.frameCount ? outer.frameCount : fc) * 100 / outer.frameCount));
                }
            } catch (Exception e) {
                AppUtils.logException(e);
            }
        }
    }

    @Override
    public void onFinish() {
        // Ends the export after either success or failure. It dismisses the dialog and fires the
        // stored callback.
        ExportController.finish();
    }
    @Override
    public void onStart() {

    }

}
