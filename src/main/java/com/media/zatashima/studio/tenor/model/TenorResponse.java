/*
 * Gson model of a Tenor reply; the "results" array becomes the item list, left empty when the key
 * is absent.
 */
package com.media.zatashima.studio.tenor.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class TenorResponse {
    @SerializedName("results")
    private List<ResultItem> results = new ArrayList<>();

    public List<ResultItem> getResultItems() {
        return results;
    }
}
