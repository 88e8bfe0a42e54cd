// Stand-in for Fast Android Networking (com.amitshekhar.android:android-networking) ANRequest: a download through
// OkHttp written to dirPath/fileName, with progress and the result delivered on the main thread.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class ANRequest {
    private static final Set<ANRequest> RUNNING = ConcurrentHashMap.newKeySet();

    private final String url;
    private final String dirPath;
    private final String fileName;
    private final Object tag;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AtomicBoolean delivered = new AtomicBoolean();
    private volatile boolean cancelled;
    private DownloadProgressListener progressListener;
    private DownloadListener listener;
    private Call call;

    private ANRequest(DownloadBuilder builder) {
        url = builder.url;
        dirPath = builder.dirPath;
        fileName = builder.fileName;
        tag = builder.tag;
    }

    public ANRequest setDownloadProgressListener(DownloadProgressListener listener) {
        progressListener = listener;
        return this;
    }

    public void startDownload(DownloadListener downloadListener) {
        listener = downloadListener;
        RUNNING.add(this);
        Request request;
        try {
            request = new Request.Builder().url(url).tag(tag).build();
        } catch (IllegalArgumentException e) {
            // Not a URL: reported through the listener, as a failed request.
            deliverError(new IOException(e), 0, null);
            return;
        }
        call = AndroidNetworking.getClient().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                deliverError(e, 0, null);
            }

            @Override
            public void onResponse(Call c, Response response) {
                try (Response r = response) {
                    if (!r.isSuccessful()) {
                        deliverError(null, r.code(), r.body() != null ? r.body().string() : null);
                        return;
                    }
                    save(r);
                    if (cancelled) throw new IOException("Canceled");
                    RUNNING.remove(ANRequest.this);
                    if (delivered.compareAndSet(false, true)) main.post(listener::onDownloadComplete);
                } catch (IOException e) {
                    deliverError(e, 0, null);
                }
            }
        });
    }

    private void save(Response response) throws IOException {
        long total = response.body().contentLength();
        File dir = new File(dirPath);
        if (!dir.exists()) dir.mkdirs();
        byte[] buffer = new byte[8192];
        long done = 0;
        long reported = -1;
        try (InputStream in = response.body().byteStream();
             OutputStream out = new FileOutputStream(new File(dir, fileName))) {
            for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                done += n;
                // One progress call per percent (or per 64 KiB when the size is unknown).
                long mark = total > 0 ? done * 100 / total : done >> 16;
                if (mark != reported && progressListener != null) {
                    reported = mark;
                    long bytes = done;
                    main.post(() -> progressListener.onProgress(bytes, total));
                }
            }
        }
    }

    private void deliverError(Throwable cause, int code, String body) {
        RUNNING.remove(this);
        if (!delivered.compareAndSet(false, true)) return;
        ANError error = new ANError(cause != null ? cause.toString() : "HTTP " + code, cause);
        error.setErrorCode(code);
        error.setErrorBody(body);
        error.setErrorDetail(cancelled ? "requestCancelledError" : code != 0 ? "responseFromServerError" : "connectionError");
        main.post(() -> {
            if (listener != null) listener.onError(error);
        });
    }

    /**
     * forceCancel is ignored here, so every call cancels the download at once, whereas the library
     * cancels a download only if forced or if it has not passed its percentage threshold for
     * cancelling.
     */
    public void cancel(boolean forceCancel) {
        cancelled = true;
        if (call != null) call.cancel();
        deliverError(null, 0, null);
    }

    public static void cancelRequestWithGivenTag(Object tag) {
        for (ANRequest request : RUNNING) {
            if (Objects.equals(request.tag, tag)) request.cancel(true);
        }
    }

    public static class DownloadBuilder {
        private final String url;
        private final String dirPath;
        private final String fileName;
        private Object tag;

        public DownloadBuilder(String url, String dirPath, String fileName) {
            this.url = url;
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        public DownloadBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        /** OkHttp's dispatcher has no priorities: downloads start in order. */
        public DownloadBuilder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }
}
