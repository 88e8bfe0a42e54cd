// Stand-in for the fork's preview Toaster2 look filter (an ImageFilter of the editor's renderer), which gpuimage 2.1.0 lacks: draws the frame unchanged.
package jp.co.cyberagent.android.gpuimage.filter;

import android.content.Context;

public class Toaster2Filter extends ImageFilter {
    public Toaster2Filter(Context context) {
        super(context, true);
    }
}
