// Stand-in for the fork's preview ASCII mosaic filter (an ImageFilter of the editor's renderer), which gpuimage 2.1.0 lacks: draws the frame unchanged.
package jp.co.cyberagent.android.gpuimage.filter;

import android.content.Context;

public class AsciiFilter extends ImageFilter {
    public AsciiFilter(Context context) {
        super(context, true);
    }
}
