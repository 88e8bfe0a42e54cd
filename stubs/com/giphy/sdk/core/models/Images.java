// Stand-in for the Giphy core SDK (com.giphy.sdk.core) Images: the renditions of one Media.
package com.giphy.sdk.core.models;

import com.google.gson.annotations.SerializedName;

public class Images {
    private Image original;
    @SerializedName("fixed_width_downsampled")
    private Image fixedWidthDownsampled;

    public Image getOriginal() {
        return original;
    }

    public Image getFixedWidthDownsampled() {
        return fixedWidthDownsampled;
    }
}
