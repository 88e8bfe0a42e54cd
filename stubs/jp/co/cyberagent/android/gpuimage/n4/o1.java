// The fork's preview Swirl filter: the first commit's SwirlFilter, under the name FilterFactory uses.
package jp.co.cyberagent.android.gpuimage.n4;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.filter.SwirlFilter;

public class o1 extends SwirlFilter {
    public o1(Context context) {
        super(context);
    }
}
