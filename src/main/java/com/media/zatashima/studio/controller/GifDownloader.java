/*
 * Downloads a GIF into a local directory behind a progress dialog and reports the saved path
 * through DownloadListener, or null on failure or cancel. The constructor builds the dialog and
 * fixes the target directory and file name. start() then reuses an existing non-empty file or
 * resolves a URL. A Giphy page URL goes through the Giphy API lookup in onGiphyResponse, and other
 * sources go straight to downloadFrom. Cancelling from the dialog sets a flag, stops requests
 * tagged downloadGIF and deletes the partial file.
 */
package com.media.zatashima.studio.controller;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.text.TextUtils;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.giphy.sdk.core.network.api.GPHApiClient;
import com.giphy.sdk.core.network.response.MediaResponse;
import com.media.zatashima.studio.R;
import com.media.zatashima.studio.utils.AppUtils;
import com.media.zatashima.studio.view.NumberProgressBar;

import java.io.File;

public class GifDownloader {
    /**
     * Giphy media root the GIF URL is built on; a setting so that runs and tests can point it at
     * a local server (system property studio.giphy.media.url).
     */
    public static String mediaUrl = System.getProperty("studio.giphy.media.url", "https://media.giphy.com/media/");

    public interface DownloadListener {
        void onDownloaded(final String filePath);
    }

    private final DownloadListener listener;
    private final String sourceUrl;
    private final String fileName;
    private String filePath = null;
    private final String directory;
    private final NumberProgressBar progressBar;
    private final boolean fromGiphy;
    private final Dialog dialog;
    /**
     * Volatile so that a cancel set on one thread is seen by the Giphy response callback on
     * whichever thread delivers it.
     */
    private volatile boolean cancelled = false;

    private void onDialogCancel(DialogInterface dialog, int which) {
        cancel();
    }

    public GifDownloader(final ExportDialogs dialogs, final String downloadUrl, final boolean fromGiphy,
                         final String outputName, final DownloadListener downloadListener) {
        this.sourceUrl = downloadUrl;

        this.dialog = dialogs.createDownloadLinkDialog(
                (dialog, which) -> onDialogCancel(dialog, which));

        this.progressBar = dialog.findViewById(R.id.download_progress);
        // A given name gets ".gif" appended; a null or empty name uses the timestamp string as it
        // is, with ".gif" appended too.
        this.fileName = TextUtils.isEmpty(outputName) ?
                AppUtils.getTimestampString() + ".gif" : outputName + ".gif";

        this.fromGiphy = fromGiphy;
        // Giphy downloads go to the app's giphy directory; others go to the Pictures folder on
        // external storage.
        this.directory = this.fromGiphy ? AppUtils.giphyDir :
                Environment.getExternalStorageDirectory().getAbsolutePath() + "/" +
                        Environment.DIRECTORY_PICTURES;

        File f = new File(directory);
        // Only the last directory level is created here, and the result of mkdir is ignored.
        if (!f.exists()) {
            f.mkdir();
        }

        this.filePath = directory + "/" + fileName;
        this.listener = downloadListener;
    }

    private void onGiphyResponse(String gifId, MediaResponse result, Throwable e) {
        // Prefers the API's original rendition URL. With no result data, including when an error
        // was returned, it builds the media URL from the id. Nothing is done once cancelled.
        if (cancelled) {
            return;
        }
        String url;

        if (result != null && result.getData() != null) {
            AppUtils.logDebug("giphy", result.getData().getImages().getOriginal().getGifUrl());
            url = result.getData().getImages().getOriginal().getGifUrl();
        } else {
            //fall back
            url = mediaUrl + gifId + "/giphy.gif";
        }

        downloadFrom(url);
    }

    /**
     * Multiplies before dividing so integer division keeps precision: 250 of 1000 bytes gives
     * 25000 / 1000 = 25. A total of 0 is skipped, which avoids dividing by zero.
     */
    private void updateProgress(long bytesDownloaded, long totalBytes) {
        if (totalBytes != 0) {
            progressBar.setProgress((int) ((bytesDownloaded * 100) / totalBytes));
        }
    }


    /**
     * Shared ending for errors, cancel and unresolvable sources. It closes the dialog, deletes any
     * partial file at filePath and tells the listener null.
     */
    private void discardDownload() {
        dialog.dismiss();
        if (filePath != null) {
            File file = new File(filePath);
            if (file.isFile()) {
                file.delete();
            }
        }

        if (listener != null) {
            listener.onDownloaded(null);
        }
    }

    public void cancel() {
        cancelled = true;
        // The tag matches the one set in downloadFrom, so this stops downloads started there.
        AndroidNetworking.cancel("downloadGIF");
        discardDownload();
    }

    public void start() {
        File f = new File(filePath);
        // A non-empty file already at the target path is reused without any network request; an
        // empty file counts as absent and is downloaded again.
        if (f.exists() && f.length() > 0) {
            dialog.dismiss();
            if (listener != null) {
                listener.onDownloaded(filePath);
            }
        } else {
            String url;

            if (fromGiphy) {
                if (sourceUrl.toLowerCase().contains("giphy.com/gifs/")) {
                    // The id is the text after the last '-'. A URL ending in "funny-cat-abc123"
                    // yields "abc123", a URL with no '-' yields the whole URL, and one ending in
                    // '-' yields an empty id.
                    String gifId = sourceUrl.substring(sourceUrl.lastIndexOf('-') + 1);
                    if (!TextUtils.isEmpty(gifId)) {
                        GPHApiClient client = new GPHApiClient("YOUR_GIPHY_API_KEY");
                        client.gifById(gifId, (result, e) -> onGiphyResponse(gifId, result, e));
                        return;
                    }
                } else {
                    url = sourceUrl;
                    downloadFrom(url);
                    return;
                }
            } else {
                String gifId = sourceUrl.substring(sourceUrl.lastIndexOf('-') + 1);
                if (!TextUtils.isEmpty(gifId)) {
                    url = mediaUrl + gifId + "/giphy.gif";
                    downloadFrom(url);
                    return;
                }
            }
            // Reached when no id could be taken from the URL, so the listener gets null instead of
            // a download.
            discardDownload();
        }
    }

    public void downloadFrom(String url) {
        // directory and fileName are the same parts that make up filePath, so the completion
        // callback can report filePath as the written file.
        AndroidNetworking.download(url, directory, fileName)
                .setTag("downloadGIF")
                .setPriority(Priority.HIGH)
                .build()
                .setDownloadProgressListener(
                        (l, l1) -> updateProgress(l, l1))
                .startDownload(new com.androidnetworking.interfaces.DownloadListener() {
                    @Override
                    public void onError(ANError e) {
                        discardDownload();
                    }

                    @Override
                    public void onDownloadComplete() {
                        progressBar.setProgress(100);

                        dialog.dismiss();
                        if (listener != null) {
                            listener.onDownloaded(filePath);
                        }
                    }
                });
    }
}
