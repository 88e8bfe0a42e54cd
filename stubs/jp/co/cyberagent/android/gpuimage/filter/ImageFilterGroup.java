// Stand-in for the fork's preview filter group (ImageFilters applied in turn at one strength), which gpuimage 2.1.0 lacks: draws the frame unchanged and hands the animation position to its filters.
package jp.co.cyberagent.android.gpuimage.filter;

import android.content.Context;

import java.util.List;

public class ImageFilterGroup extends ImageFilter {
    private final List<ImageFilter> filters;

    public ImageFilterGroup(Context context, List<ImageFilter> filters, float strength) {
        super(context, true);
        this.filters = filters;
    }

    @Override
    public void setFramePosition(int index, int total) {
        super.setFramePosition(index, total);
        for (ImageFilter filter : filters) {
            filter.setFramePosition(index, total);
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        for (ImageFilter filter : filters) {
            filter.destroy();
        }
    }
}
