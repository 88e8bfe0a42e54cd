// The fork's preview Cross stitching filter: the first commit's TextureSizeFilter, under the name FilterFactory uses.
package jp.co.cyberagent.android.gpuimage.n4;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.filter.TextureSizeFilter;

public class t extends TextureSizeFilter {
    public t(Context context) {
        super(context);
    }
}
