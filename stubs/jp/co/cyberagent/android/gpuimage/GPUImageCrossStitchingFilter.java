// Stand-in for the fork's CROSS_STITCHING effect (cross-stitch pattern), which gpuimage 2.1.0 lacks: draws the frame unchanged.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageAnimatedFilter;

public class GPUImageCrossStitchingFilter extends GPUImageAnimatedFilter {
    public GPUImageCrossStitchingFilter(Context context) {
        super();
    }
}
