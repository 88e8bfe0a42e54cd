package com.media.zatashima.studio.giphy;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.media.zatashima.studio.model.MediaDetails;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Giphy trending and search lists, filled into MediaDetails the way TenorClient fills them: mime
 * type = id, title = medium GIF URL, album = small GIF URL, artist = original GIF URL.
 */
public class GiphyClient {
    /**
     * API root; a setting so that runs and tests can point it at a local server (system property
     * studio.giphy.url, or set the field before the next load).
     */
    public static String baseUrl = System.getProperty("studio.giphy.url", "https://api.giphy.com/");
    private static final GiphyClient instance = new GiphyClient();
    private GiphyService service;
    private String serviceUrl;

    interface GiphyService {
        @GET("v1/gifs/trending?api_key=YOUR_GIPHY_API_KEY&limit=50")
        Call<JsonObject> getTrending();

        @GET("v1/gifs/search?api_key=YOUR_GIPHY_API_KEY&limit=50")
        Call<JsonObject> search(@Query("q") String q);
    }

    public static GiphyClient getInstance() {
        return instance;
    }

    private static String url(JsonObject images, String rendition) {
        JsonElement image = images.get(rendition);
        if (image == null || !image.isJsonObject() || !image.getAsJsonObject().has("url")) {
            return "";
        }
        return image.getAsJsonObject().get("url").getAsString();
    }

    /**
     * mode 0 loads the trending list and 1 searches for query. An HTTP error calls onError.
     */
    public void load(Activity activity, int mode, String query, final GiphyCallback callback) {
        if (service == null || !baseUrl.equals(serviceUrl)) {
            serviceUrl = baseUrl;
            service = new Retrofit.Builder()
                    .baseUrl(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/")
                    .addConverterFactory(GsonConverterFactory.create())
                    // The callbacks touch views: they run on the main thread, as Retrofit's Android
                    // default does (named here so that it holds on any JVM too).
                    .callbackExecutor(command -> new Handler(Looper.getMainLooper()).post(command))
                    .build()
                    .create(GiphyService.class);
        }
        Call<JsonObject> call = mode == 1 ? service.search(query) : service.getTrending();
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (callback == null) {
                    return;
                }
                JsonObject body = response.body();
                if (body == null || !body.has("data") || !body.get("data").isJsonArray()) {
                    callback.onError(new IllegalStateException("HTTP " + response.code()));
                    return;
                }
                JsonArray data = body.getAsJsonArray("data");
                ArrayList<MediaDetails> result = new ArrayList<>(data.size());
                for (JsonElement element : data) {
                    JsonObject item = element.getAsJsonObject();
                    if (!item.has("id") || !item.has("images")) {
                        continue;
                    }
                    JsonObject images = item.getAsJsonObject("images");
                    String full = url(images, "original");
                    String medium = url(images, "downsized_medium");
                    String small = url(images, "fixed_width");
                    // Items missing any of the three renditions are skipped, as TenorClient does.
                    if (item.get("id").getAsString().isEmpty() || full.isEmpty() || medium.isEmpty() || small.isEmpty()) {
                        continue;
                    }
                    MediaDetails details = new MediaDetails();
                    details.setMimeType(item.get("id").getAsString());
                    details.setTitle(medium);
                    details.setAlbum(small);
                    details.setArtist(full);
                    JsonObject size = images.getAsJsonObject("fixed_width");
                    if (size.has("width") && size.has("height")) {
                        details.setWidth(size.get("width").getAsInt());
                        details.setHeight(size.get("height").getAsInt());
                    }
                    result.add(details);
                }
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (callback != null) {
                    callback.onError(t);
                }
            }
        });
    }

    public interface GiphyCallback {
        void onSuccess(ArrayList<MediaDetails> list);

        void onError(Throwable error);
    }
}
