// Stand-in for the fork's ASCII effect (the frame as a mosaic of glyphs), which gpuimage 2.1.0 lacks: draws the frame unchanged.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageAnimatedFilter;

public class GPUImageAsciiFilter extends GPUImageAnimatedFilter {
    public GPUImageAsciiFilter(Context context) {
        super();
    }
}
