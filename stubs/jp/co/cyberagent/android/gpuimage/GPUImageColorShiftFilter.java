// Stand-in for the fork's COLOR_SHIFT effect (red and blue channels pulled apart, moving with the animation position), which gpuimage 2.1.0 lacks: draws the frame unchanged.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageAnimatedFilter;

public class GPUImageColorShiftFilter extends GPUImageAnimatedFilter {
    public GPUImageColorShiftFilter(Context context) {
        super();
    }
}
