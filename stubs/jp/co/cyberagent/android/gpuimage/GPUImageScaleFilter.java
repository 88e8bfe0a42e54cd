// Stand-in for the fork's SCALE effect (zoom pulse over the effect range), which gpuimage 2.1.0 lacks: draws the frame unchanged.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageAnimatedFilter;

public class GPUImageScaleFilter extends GPUImageAnimatedFilter {
    public GPUImageScaleFilter(Context context) {
        super();
    }
}
