// The fork's preview Color shift filter: the first commit's OffsetFilter, under the name FilterFactory uses.
package jp.co.cyberagent.android.gpuimage.n4;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.filter.OffsetFilter;

public class o extends OffsetFilter {
    public o(Context context) {
        super(context);
    }
}
