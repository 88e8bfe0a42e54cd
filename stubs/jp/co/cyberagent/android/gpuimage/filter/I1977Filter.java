// Stand-in for the fork's preview 1977 look filter (an ImageFilter of the editor's renderer), which gpuimage 2.1.0 lacks: draws the frame unchanged.
package jp.co.cyberagent.android.gpuimage.filter;

import android.content.Context;

public class I1977Filter extends ImageFilter {
    public I1977Filter(Context context) {
        super(context, true);
    }
}
