// The fork's preview Brannan filter: the first commit's MultiTextureFilter, under the name FilterFactory uses.
package jp.co.cyberagent.android.gpuimage.n4;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.filter.MultiTextureFilter;

public class i extends MultiTextureFilter {
    public i(Context context) {
        super(context);
    }
}
