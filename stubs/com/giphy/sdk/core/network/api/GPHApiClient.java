// Stand-in for the Giphy core SDK (com.giphy.sdk.core) GPHApiClient: gif by id as a real GET with OkHttp under a base
// URL that a setting names (setBaseUrl, or the system property studio.giphy.url as giphy.GiphyClient reads it;
// default the public API), JSON read with Gson, the result handed to the CompletionHandler on the main thread.
package com.giphy.sdk.core.network.api;

import android.os.Handler;
import android.os.Looper;

import com.giphy.sdk.core.network.response.MediaResponse;
import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class GPHApiClient {
    private static final OkHttpClient HTTP = new OkHttpClient();
    private static final Gson GSON = new Gson();
    private static volatile String baseUrl = System.getProperty("studio.giphy.url", "https://api.giphy.com/");

    private final String apiKey;

    public GPHApiClient(String apiKey) {
        this.apiKey = apiKey;
    }

    /** The host every call goes to, e.g. a local server in tests. */
    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    public void gifById(String gifId, CompletionHandler<MediaResponse> handler) {
        get(url().addPathSegment(gifId), MediaResponse.class, handler);
    }

    private HttpUrl.Builder url() {
        return HttpUrl.get(baseUrl).newBuilder().addPathSegment("v1").addPathSegment("gifs")
                .addQueryParameter("api_key", apiKey);
    }

    private static <T> void get(HttpUrl.Builder url, Class<T> type, CompletionHandler<T> handler) {
        Handler main = new Handler(Looper.getMainLooper());
        HTTP.newCall(new Request.Builder().url(url.build()).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> handler.onComplete(null, e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                T result = null;
                Throwable error = null;
                try (Response r = response) {
                    if (!r.isSuccessful()) throw new IOException("HTTP " + r.code() + " " + r.message());
                    result = GSON.fromJson(r.body().charStream(), type);
                } catch (Exception e) {
                    error = e;
                }
                T finalResult = result;
                Throwable finalError = error;
                main.post(() -> handler.onComplete(finalResult, finalError));
            }
        });
    }
}
