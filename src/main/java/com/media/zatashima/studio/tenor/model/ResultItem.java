package com.media.zatashima.studio.tenor.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ResultItem {
    @SerializedName("id")
    public String id = "";

    @SerializedName("media")
    private List<MediaItems> media = new ArrayList<>();

    public List<MediaItems> getMediaItemWrapper() {
        return media;
    }
}
