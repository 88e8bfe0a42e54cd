// Stand-in for the fork's preview Cool look filter (an ImageFilter of the editor's renderer), which gpuimage 2.1.0 lacks: draws the frame unchanged.
package jp.co.cyberagent.android.gpuimage.filter;

import android.content.Context;

public class CoolFilter extends ImageFilter {
    public CoolFilter(Context context) {
        super(context, true);
    }
}
