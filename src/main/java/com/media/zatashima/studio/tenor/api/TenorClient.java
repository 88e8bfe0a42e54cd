/*
 * Fetches trending or searched GIFs from the Tenor API through a Retrofit TenorService and turns
 * each usable result into a MediaDetails for a TenorCallback. The service is built from the static
 * baseUrl, and fetchGifs rebuilds it whenever baseUrl no longer matches the URL it was built with.
 * Responses are parsed with Gson and delivered on the Android main thread. Items lacking an id or
 * any of three GIF URLs are dropped, and a missing body or a failed request goes to onError.
 */
package com.media.zatashima.studio.tenor.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.media.zatashima.studio.model.MediaDetails;
import com.media.zatashima.studio.tenor.model.MediaItems;
import com.media.zatashima.studio.tenor.model.ResultItem;
import com.media.zatashima.studio.tenor.model.TenorResponse;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class TenorClient {
    /**
     * API root; a setting so that runs and tests can point it at a local server (system property
     * studio.tenor.url, or set the field before the next fetch).
     */
    public static String baseUrl = System.getProperty("studio.tenor.url", "https://api.tenor.com/v1/");
    /**
     * Created eagerly when the class loads, so its service starts from baseUrl as it stood then;
     * fetchGifs rebuilds the service if baseUrl changes later.
     */
    private static final TenorClient instance = new TenorClient();
    private TenorService service;
    /**
     * The baseUrl the current service was built from, compared in fetchGifs to detect a changed
     * setting.
     */
    private String serviceUrl;

    public TenorClient(){
        createService();
    }

    private void createService() {
        // Builds only when service is null; fetchGifs clears it to force a rebuild.
        if (service == null) {
            // Keeps the value without the appended slash, so the equals check in fetchGifs
            // compares like with like.
            serviceUrl = baseUrl;
            // Retrofit requires a base URL ending in '/', so one is appended when missing.
            service = new Retrofit.Builder()
                    .baseUrl(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/")
                    .addConverterFactory(GsonConverterFactory.create())
                    // The callbacks touch views: they run on the main thread, as Retrofit's Android
                    // default does (named here so that it holds on any JVM too).
                    .callbackExecutor(command -> new Handler(Looper.getMainLooper()).post(command))
                    .build()
                    .create(TenorService.class);
        }
    }

    public static TenorClient getInstance() {
        return instance;
    }

    public void fetchGifs(final Context context, int what, String query, final TenorCallback callback) {
        if (!baseUrl.equals(serviceUrl)) {
            service = null;
            createService();
        }
        Call<TenorResponse> call = null;

        // 0 loads the trending list, 1 searches for the query
        switch (what) {
            case 0:
                call = service.getTrending();
                break;
            case 1:
                // query is sent as the q parameter; Retrofit omits a query parameter whose value
                // is null.
                call = service.search(query);
                break;
        }
        Callback<TenorResponse> callback1 = new Callback<TenorResponse>() {
            @Override
            public void onResponse(Call<TenorResponse> call, Response<TenorResponse> response) {
                // A response with no body, such as an HTTP error, goes to onError, so that the
                // caller's loading dialog closes.
                if (response != null && response.body() != null) {
                    if (callback != null) {
                        // Items are filtered, so result may be shorter than max or even empty, and
                        // an empty list still goes to onSuccess.
                        List<ResultItem> resultItems = response.body().getResultItems();
                        int max = resultItems.size();
                        ArrayList<MediaDetails> result = new ArrayList<>(max);
                        ResultItem item;
                        for (int i = 0; i < max; i++) {
                            item = resultItems.get(i);
                            // Only the first media wrapper is used. An item is kept only when its
                            // id and all three GIF URLs (full, tiny, medium) are non-empty.
                            if (!item.id.isEmpty() && item.getMediaItemWrapper().size() > 0) {
                                if (!item.getMediaItemWrapper().get(0).getGif().getUrl().isEmpty()
                                        && !item.getMediaItemWrapper().get(0).getTinygif().getUrl().isEmpty()
                                        && !item.getMediaItemWrapper().get(0).getMediumgif().getUrl().isEmpty()) {
                                    MediaDetails dt = new MediaDetails();
                                    // Tenor fields are carried in MediaDetails' generic slots: the
                                    // id in mime type, the medium GIF URL in title, the tiny GIF
                                    // URL in album and the full GIF URL in artist.
                                    dt.setMimeType(item.id);
                                    dt.setTitle(item.getMediaItemWrapper().get(0).getMediumgif().getUrl());
                                    dt.setAlbum(item.getMediaItemWrapper().get(0).getTinygif().getUrl());
                                    dt.setArtist(item.getMediaItemWrapper().get(0).getGif().getUrl());
                                    // Height comes from dims index 0 and width from index 1, both
                                    // of the tiny GIF, so the size belongs to the album URL's
                                    // image.
                                    dt.setHeight(item.getMediaItemWrapper().get(0).getTinygif().getDims().get(0));
                                    dt.setWidth(item.getMediaItemWrapper().get(0).getTinygif().getDims().get(1));
                                    result.add(dt);
                                }
                            }
                        }
                        callback.onSuccess(result);
                    }
                } else if (callback != null) {
                    // Example: a 404 reports "HTTP 404", and a null response reports code 0.
                    callback.onError(new IllegalStateException("HTTP " + (response != null ? response.code() : 0)));
                }
            }

            @Override
            public void onFailure(Call<TenorResponse> call, Throwable t) {
                // Called for network errors and failures in converting the body; the Throwable
                // reaches the caller unchanged.
                if (callback != null) {
                    callback.onError(t);
                }
            }
        };
        // Runs the request asynchronously. When what was neither 0 nor 1, call is still null here
        // and a NullPointerException is thrown to the caller.
        call.enqueue(callback1);
    }

    public interface TenorCallback {
        /**
         * Both methods run on the main thread through the callback executor set in createService.
         */
        void onSuccess(ArrayList<MediaDetails> requestData);
        void onError(Throwable error);
    }
}
