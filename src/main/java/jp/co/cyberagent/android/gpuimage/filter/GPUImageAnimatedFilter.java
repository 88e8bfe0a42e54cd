package jp.co.cyberagent.android.gpuimage.filter;

/**
 * A GPUImageFilter that keeps the animation position set through AnimatedFilter.
 */
public class GPUImageAnimatedFilter extends GPUImageFilter implements AnimatedFilter {

    protected int frameIndex;
    protected int frameTotal;

    public GPUImageAnimatedFilter() {
        super();
    }

    public GPUImageAnimatedFilter(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
    }

    @Override
    public void setFramePosition(int index, int total) {
        frameIndex = index;
        frameTotal = total;
    }

    /**
     * Position within the range from 0 to 1. A range of one frame gives 0.
     */
    public float getProgress() {
        return frameTotal > 0 ? Math.max(0f, Math.min(1f, (float) frameIndex / frameTotal)) : 0f;
    }
}
