// The fork's preview Invert filter: the first commit's ColorInvertFilter, under the name FilterFactory uses.
package jp.co.cyberagent.android.gpuimage.filter;

import android.content.Context;

public class m0 extends ColorInvertFilter {
    public m0(Context context) {
        super(context);
    }
}
