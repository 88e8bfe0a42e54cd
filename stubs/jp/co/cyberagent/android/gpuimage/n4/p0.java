// The fork's preview Levels filter: the first commit's LevelsFilter, under the name FilterFactory uses.
package jp.co.cyberagent.android.gpuimage.n4;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.filter.LevelsFilter;

public class p0 extends LevelsFilter {
    public p0(Context context) {
        super(context);
    }
}
