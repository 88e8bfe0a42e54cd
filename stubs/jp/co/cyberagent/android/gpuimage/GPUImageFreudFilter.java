// Stand-in for the fork's Freud colour look (curve or look-up texture shader), which gpuimage 2.1.0 lacks: draws the frame unchanged.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageAnimatedFilter;

public class GPUImageFreudFilter extends GPUImageAnimatedFilter {
    public GPUImageFreudFilter(Context context) {
        super();
    }
}
