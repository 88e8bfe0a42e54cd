// Stand-in for the fork's MICROSCOPE effect (circular lens look with vignette), which gpuimage 2.1.0 lacks: draws the frame unchanged.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageAnimatedFilter;

public class GPUImageMicroscopeFilter extends GPUImageAnimatedFilter {
    public GPUImageMicroscopeFilter(Context context) {
        super();
    }
}
