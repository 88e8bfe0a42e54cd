// The fork's preview Contrast filter: the first commit's ContrastFilter, under the name FilterFactory uses.
package jp.co.cyberagent.android.gpuimage.n4;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.filter.ContrastFilter;

public class p extends ContrastFilter {
    public p(Context context) {
        super(context);
    }
}
