// Stand-in for the Giphy core SDK (com.giphy.sdk.core) Image: one rendition's GIF link.
package com.giphy.sdk.core.models;

import com.google.gson.annotations.SerializedName;

public class Image {
    @SerializedName("url")
    private String gifUrl;

    public String getGifUrl() {
        return gifUrl;
    }
}
