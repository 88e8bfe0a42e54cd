// Stand-in for the fork's LICHTENSTEIN effect (pop-art halftone dots), which gpuimage 2.1.0 lacks: draws the frame unchanged.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageAnimatedFilter;

public class GPUImageLichtensteinFilter extends GPUImageAnimatedFilter {
    public GPUImageLichtensteinFilter(Context context) {
        super();
    }
}
