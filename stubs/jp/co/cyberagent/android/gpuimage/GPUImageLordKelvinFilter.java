// Stand-in for the fork's Instagram-style LordKelvin look (curve and overlay maps as extra textures), which gpuimage 2.1.0 lacks: draws the frame unchanged.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageAnimatedFilter;

public class GPUImageLordKelvinFilter extends GPUImageAnimatedFilter {
    public GPUImageLordKelvinFilter(Context context) {
        super();
    }
}
