// The fork's preview Crayon filter: the first commit's TexelOffsetFilter, under the name FilterFactory uses.
package jp.co.cyberagent.android.gpuimage.n4;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.filter.TexelOffsetFilter;

public class r extends TexelOffsetFilter {
    public r(Context context) {
        super(context);
    }
}
