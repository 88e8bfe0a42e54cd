// Stand-in for the fork's SkinWhiten colour look (curve or look-up texture shader), which gpuimage 2.1.0 lacks: draws the frame unchanged.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageAnimatedFilter;

public class GPUImageSkinWhitenFilter extends GPUImageAnimatedFilter {
    public GPUImageSkinWhitenFilter(Context context) {
        super();
    }
}
