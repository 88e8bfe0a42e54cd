// Stand-in for the fork's BLUE_ORANGE effect (teal and orange two-tone grade), which gpuimage 2.1.0 lacks: draws the frame unchanged.
package jp.co.cyberagent.android.gpuimage;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageAnimatedFilter;

public class GPUImageBlueOrangeFilter extends GPUImageAnimatedFilter {
    public GPUImageBlueOrangeFilter() {
        super();
    }
}
