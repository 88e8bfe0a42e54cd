// Stand-in for Fast Android Networking (com.amitshekhar.android:android-networking) AndroidNetworking: downloads
// handed on to OkHttp, cancelled by tag.
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

import okhttp3.OkHttpClient;

public class AndroidNetworking {
    private static OkHttpClient client = new OkHttpClient();

    private AndroidNetworking() {
    }

    public static void initialize(Context context) {
        if (client == null) client = new OkHttpClient();
    }

    public static OkHttpClient getClient() {
        return client;
    }

    public static ANRequest.DownloadBuilder download(String url, String dirPath, String fileName) {
        return new ANRequest.DownloadBuilder(url, dirPath, fileName);
    }

    /** Cancels every running request with this tag; each reports onError with "requestCancelledError". */
    public static void cancel(Object tag) {
        ANRequest.cancelRequestWithGivenTag(tag);
    }
}
