// Stand-in for the fork's preview highlight and shadow filter (an ImageFilter of the editor's renderer), which gpuimage 2.1.0 lacks: draws the frame unchanged.
package jp.co.cyberagent.android.gpuimage.filter;

import android.content.Context;

public class HighlightShadowFilter extends ImageFilter {
    public HighlightShadowFilter(Context context) {
        super(context, true);
    }
}
