// Stand-in for the fork's DYNAMIC_GLITCH effect (block and line displacement driven by the animation position), which gpuimage 2.1.0 lacks: draws the frame unchanged.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageAnimatedFilter;

public class GPUImageDynamicGlitchFilter extends GPUImageAnimatedFilter {
    public GPUImageDynamicGlitchFilter(Context context) {
        super();
    }
}
