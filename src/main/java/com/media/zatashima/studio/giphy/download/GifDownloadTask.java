package com.media.zatashima.studio.giphy.download;

import android.app.Activity;
import android.os.AsyncTask;

import com.media.zatashima.studio.utils.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an online GIF to AppUtils.previewDir/name_1_.gif (preview) or
 * AppUtils.downloadDir/name_0_.gif, the paths GifBrowserFragment looks for. onCancel is called as
 * the download starts, onProgress with 0..100 while it runs, and onResult with the path, or null
 * when it fails.
 */
public class GifDownloadTask extends AsyncTask<Void, Integer, String> {
    private final String url;
    private final File file;
    private OnDownloadListener listener;

    public GifDownloadTask(Activity activity, String name, String url, boolean isPreview) {
        this.url = url;
        this.file = isPreview ? new File(AppUtils.previewDir, name + "_1_.gif")
                : new File(AppUtils.downloadDir, name + "_0_.gif");
    }

    public void setListener(OnDownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) {
            listener.onCancel();
        }
    }

    @Override
    protected String doInBackground(Void... voids) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            long total = connection.getContentLength();
            //noinspection ResultOfMethodCallIgnored
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (total > 0) {
                        publishProgress((int) (done * 100 / total));
                    }
                }
            }
            return file.length() > 0 ? file.getAbsolutePath() : null;
        } catch (Exception e) {
            AppUtils.logException(e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (listener != null) {
            listener.onProgress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(String path) {
        if (path == null) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
        if (listener != null) {
            listener.onResult(path);
        }
    }

    public interface OnDownloadListener {
        void onProgress(int percent);

        void onResult(String savePath);

        void onCancel();
    }
}
