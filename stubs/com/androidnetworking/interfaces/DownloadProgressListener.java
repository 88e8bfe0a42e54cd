// Stand-in for Fast Android Networking (com.amitshekhar.android:android-networking) DownloadProgressListener.
package com.androidnetworking.interfaces;

public interface DownloadProgressListener {
    void onProgress(long bytesDownloaded, long totalBytes);
}
