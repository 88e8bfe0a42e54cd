// Stand-in for the Giphy core SDK (com.giphy.sdk.core) MediaResponse: the JSON of a gif-by-id call.
package com.giphy.sdk.core.network.response;

import com.giphy.sdk.core.models.Media;

public class MediaResponse {
    private Media data;

    public Media getData() {
        return data;
    }
}
