package jp.co.cyberagent.android.gpuimage.filter;

import android.content.Context;

/**
 * The name FilterFactory.createFilterWithStrength gives the app's filter base: an ImageFilter;
 * (Context, true) draws its input unchanged.
 */
public class a_2 extends ImageFilter {

    public a_2(Context context) {
        super(context);
    }

    public a_2(Context context, boolean passThrough) {
        super(context, passThrough);
    }
}
