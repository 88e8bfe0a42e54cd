// Stand-in for the fork's ROTATE_CIRCLE effect (central disc turned by the animation position), which gpuimage 2.1.0 lacks: draws the frame unchanged.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageAnimatedFilter;

public class GPUImageRotateCircleFilter extends GPUImageAnimatedFilter {
    public GPUImageRotateCircleFilter(Context context) {
        super();
    }
}
