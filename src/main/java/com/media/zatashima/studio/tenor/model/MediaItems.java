package com.media.zatashima.studio.tenor.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One Tenor media entry: the gif, tinygif and mediumgif renditions.
 */
public class MediaItems {
    @SerializedName("gif")
    private Item gif = new Item();
    @SerializedName("tinygif")
    private Item tinygif = new Item();
    @SerializedName("mediumgif")
    private Item mediumgif = new Item();

    public Item getGif() {
        return gif;
    }

    public Item getTinygif() {
        return tinygif;
    }

    public Item getMediumgif() {
        return mediumgif;
    }

    public static class Item {
        @SerializedName("url")
        private String url = "";
        /** [width, height] */
        @SerializedName("dims")
        private List<Integer> dims = new ArrayList<>();

        public String getUrl() {
            return url;
        }

        public List<Integer> getDims() {
            return dims;
        }
    }
}
