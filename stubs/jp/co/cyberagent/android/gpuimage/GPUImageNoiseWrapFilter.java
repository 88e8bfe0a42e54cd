// Stand-in for the fork's NOISE_WRAP effect (noise-driven warp, animated), which gpuimage 2.1.0 lacks: draws the frame unchanged.
package jp.co.cyberagent.android.gpuimage;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageAnimatedFilter;

public class GPUImageNoiseWrapFilter extends GPUImageAnimatedFilter {
    public GPUImageNoiseWrapFilter() {
        super();
    }
}
