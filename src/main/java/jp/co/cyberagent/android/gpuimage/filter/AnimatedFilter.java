package jp.co.cyberagent.android.gpuimage.filter;

/**
 * The animation position the app's filters take: index of the frame within the effect range and
 * the length of that range. The export loop sets it before each frame, a group hands it on to its
 * children, and the animated effects read it.
 */
public interface AnimatedFilter {

    void setFramePosition(int index, int total);

    /**
     * Sets the position on any filter: a group passes it to each of its children, a filter that
     * does not animate ignores it.
     */
    static void setFramePosition(GPUImageFilter filter, int index, int total) {
        if (filter instanceof AnimatedFilter) {
            ((AnimatedFilter) filter).setFramePosition(index, total);
        } else if (filter instanceof GPUImageFilterGroup) {
            for (GPUImageFilter child : ((GPUImageFilterGroup) filter).getFilters()) {
                setFramePosition(child, index, total);
            }
        }
    }
}
