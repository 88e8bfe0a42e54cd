/*
 * Declares the trending and search GET calls, resolved against TenorClient's base URL; both pass
 * limit=50, and search adds the q query.
 */
package com.media.zatashima.studio.tenor.api;

import com.media.zatashima.studio.tenor.model.TenorResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface TenorService {

    @GET("trending?key=YOUR_TENOR_API_KEY&limit=50")
    Call<TenorResponse> getTrending();

    @GET("search?key=YOUR_TENOR_API_KEY&limit=50")
    Call<TenorResponse> search(@Query("q") String q);
}
