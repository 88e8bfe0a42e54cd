// Stand-in for the fork's preview cross hatch filter (an ImageFilter of the editor's renderer), which gpuimage 2.1.0 lacks: draws the frame unchanged.
package jp.co.cyberagent.android.gpuimage.filter;

import android.content.Context;

public class CrossHatchFilter extends ImageFilter {
    public CrossHatchFilter(Context context) {
        super(context, true);
    }
}
