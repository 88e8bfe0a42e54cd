// Stand-in for the Giphy core SDK (com.giphy.sdk.core) Media, read from the API's JSON with Gson.
package com.giphy.sdk.core.models;

public class Media {
    private String id;
    private Images images;

    public String getId() {
        return id;
    }

    public Images getImages() {
        return images;
    }
}
