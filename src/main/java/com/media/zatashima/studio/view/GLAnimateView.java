/*
 * Renders a sequence of frame images with OpenGL ES 2 on a GLSurfaceView that is its own renderer
 * and draws on request. Setters store editing state and queue events to the GL thread;
 * onSurfaceCreated builds the filters, onSurfaceChanged measures layout and uploads layer
 * textures, and onDrawFrame composes one frame. Each draw uploads the frame at the current
 * position of the play order in BLUR and may run it through the effect group. It then draws a
 * background, the frame with its layers and rounded corners, and an overlay frame. Layout flows
 * from surfaceRect through contentRect to the corner, shape, background and frame bounds.
 */
package com.media.zatashima.studio.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import com.media.zatashima.studio.decoration.StickerView;
import com.media.zatashima.studio.encoder.Compression;
import com.media.zatashima.studio.model.BitmapInfo;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import com.media.zatashima.studio.utils.FilterFactory;
import com.media.zatashima.studio.utils.Utils;

public class GLAnimateView extends GLSurfaceView implements GLSurfaceView.Renderer {
    public static final int DEFAULT_VALUE;
    /**
     * Surface size in pixels, set by onSurfaceChanged. GLHelper.toVertices and the normalized
     * background bounds divide by it, so it has to be set before any bounds are computed.
     */
    public int screenWidth;
    public int screenHeight;
    /**
     * Inclusive range of indexes into frames that the play order in BLUR is built from; changing
     * it does nothing until rebuildIndexes runs.
     */
    public int startIdx;
    public int endIdx;
    /**
     * Inclusive range of displayed frame indexes for which onDrawFrame draws the overlay frame
     * bitmap.
     */
    public int startFrameIdx;
    public int endFrameIdx;
    /**
     * Start of the effect range, returned by getStartEffectIdx. With endEffectIdx it gives the
     * effect group its frame offset and range, and frames outside it skip the effect.
     */
    public int mPierceStatus;
    public int endEffectIdx;
    /**
     * The drawing layer is used only while displayedIndex lies between this and SCALE, both
     * inclusive.
     */
    public int startDrawingIdx;
    /**
     * End of the drawing range, read and written by getEndDrawingIdx and setEndDrawingIdx.
     */
    public int SCALE;
    /**
     * Inclusive range of displayed frame indexes for which the eraser layer is used.
     */
    public int startEraserIdx;
    public int endEraserIdx;
    /**
     * Size in source pixels of the square region that the blurred-frame background samples; the
     * blur filters take it as their input size.
     */
    public int blurWidth;
    public int blurHeight;
    /**
     * Background size in surface pixels from the last setBackgroundBounds; used to fit the
     * background into its texture and as the animation start size when switching to the free
     * ratio.
     */
    public float backgroundWidth;
    public float backgroundHeight;
    /**
     * List shared with the caller through setAdapter and held by reference, so later edits to it
     * reach the next draw.
     */
    public ArrayList<BitmapInfo> frames;
    /**
     * Surface width over height, used in computeOverlayCoords to correct the scale of rotated
     * overlays.
     */
    public float surfaceRatio;
    /**
     * Frame being drawn, set in onDrawFrame, or in onSurfaceChanged while still null.
     * needsEffectPass and the layout helpers call its methods without a null check.
     */
    public BitmapInfo currentInfo;
    public BitmapInfo drawingInfo;
    public BitmapInfo eraserInfo;
    /**
     * Overlay frame bitmap; setFrame recycles the previous one when a different bitmap replaces
     * it.
     */
    public Bitmap frameInfo;
    public BitmapInfo blurBackgroundInfo;
    public OnEffectUpdatedListener frameTouchListener;
    public BitmapInfo patternBackgroundInfo;
    /**
     * First-frame listener; onDrawFrame calls it once after a full draw and then clears this
     * field.
     */
    public OnDrawFirstFrameListener shapeEraser;
    /**
     * Shape layer info; when non-null, updateBounds measures shapeWidth and shapeHeight and
     * onDrawFrame can draw the shape layer.
     */
    public BitmapInfo VisibleOrGone;
    public OnFrameUpdateListener frameArray;
    /**
     * Built in onSurfaceCreated as a colour adjustment filter followed by the current effect; null
     * until then.
     */
    public FilterGroup effectFilters;
    /**
     * Bound listener; setBackgroundBounds casts it to StickerView to move its outline and guides.
     */
    public OnBoundChangedListener sticker;
    /**
     * Built in onSurfaceCreated as four blur passes alternating vertical and horizontal.
     */
    public FilterGroup blurFilters;
    public OnFrameBitmapInfoUpdatedListener strokeArray;
    public GLFilter frameFilter;
    public OnEraserBitmapInfoUpdatedListener secondFrameSize;
    public GLFilter backgroundFilter;
    public OnDrawingBitmapInfoUpdatedListener copy;
    public LayerFilter layerFilter;
    public SizeChangeListener sizeChangeListener;
    /**
     * Column-major 4×4 matrix in the android.opengl.Matrix layout, rebuilt each draw from the
     * frame's flip and rotation and handed to every effect filter.
     */
    public final float[] scaleRatio = new float[16];
    // Background bounds relative to the surface: left, top, width, height
    public final float[] normalizedBounds = {0.0F, 0.0F, 0.0F, 0.0F};
    /**
     * Overlay centres and scales in normalized texture space, filled by computeOverlayCoords and
     * copied into layerFilter on each draw; a scale entry turns negative for a flipped overlay.
     */
    public final float[] drawingCenter = {0.5F, 0.5F};
    public final float[] eraserCenter = {0.5F, 0.5F};
    public final float[] drawingScale = {1.0F, 1.0F};
    public final float[] eraserScale = {1.0F, 1.0F};
    /**
     * Values for layerFilter.setValues: 0 corner radius, 1 and 2 horizontal and vertical radius
     * factors, 3 the frame's roundness, 4 and 5 centre of the sampled region, 6 and 7 aspect
     * factors. Entries 1, 2, 6 and 7 are zero when corners are off.
     */
    public final float[] cornerParams = {0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F};
    /**
     * Scratch arrays shared by the image, texture, overlay and shape calculations: from holds the
     * other scale type's result, to the current one, interpolated the blend. Each calculation
     * overwrites what the previous one left.
     */
    public final float[] interpolateFrom = {0.0F, 0.0F, 0.0F, 0.0F};
    public final float[] interpolateTo = {0.0F, 0.0F, 0.0F, 0.0F};
    public final float[] interpolated = {0.0F, 0.0F, 0.0F, 0.0F};
    /**
     * Bounds last passed to setFrameBounds, saved before frame type alignment changes them;
     * applyAspectRatio snapshots and restores them when animating.
     */
    public final float[] frameBounds = {0.0F, 0.0F, 0.0F, 0.0F};
    // Brightness, contrast, exposure, hue, saturation, white balance
    public final int[] autoPlay = {50, 50, 50, 0, 50, 50};
    public boolean playing = false;
    /**
     * Set true by requestRender. Until then onDrawFrame draws nothing and onSurfaceChanged skips
     * the texture reload.
     */
    public boolean allowDraw = false;
    /**
     * While true, requestRender sends no render request and onDrawFrame returns without drawing.
     */
    public boolean forcePaused = false;
    public boolean center = false;
    /**
     * Scratch matrices and rectangles reused by the layout helpers instead of allocating a new
     * object per call.
     */
    public final Matrix cropMatrix = new Matrix();
    public final Matrix drawingMatrix = new Matrix();
    public final Matrix eraserMatrix = new Matrix();
    public final Matrix frameMatrix = new Matrix();
    public final Matrix backgroundMatrix = new Matrix();
    public final Matrix shapeMatrix = new Matrix();
    public final RectF cropSource = new RectF();
    public final RectF cropDest = new RectF();
    public final RectF textureRect = new RectF();
    public final RectF drawingRect = new RectF();
    public final RectF drawingBounds = new RectF();
    public final RectF eraserRect = new RectF();
    public final RectF eraserBounds = new RectF();
    public final RectF frameSource = new RectF();
    public final RectF frameDest = new RectF();
    public final RectF backgroundTexRect = new RectF();
    public final RectF backgroundRect = new RectF();
    /**
     * The area inside the margin, written only by applyMargin; the image, overlays and corner
     * bounds are laid out in it.
     */
    public final RectF contentRect = new RectF();
    /**
     * The part of the surface the aspect ratio leaves, before the margin is applied.
     */
    public final RectF surfaceRect = new RectF();
    public final RectF shapeSource = new RectF();
    public final RectF shapeDest = new RectF();
    /**
     * Square fitted into the source to choose the region that the blurred-frame background
     * samples.
     */
    public final RectF squareRect;
    public Direction direction;
    public AspectRatio aspectRatio;
    public ScaleType scaleType;
    public FrameType frameType;
    public BackgroundType backgroundType;
    public EffectType effectType;
    /**
     * Play order: frame indexes in the order they are shown, built by rebuildIndexes. The
     * positions below index into this list, not into frames.
     */
    public final ArrayList<Integer> BLUR;
    /**
     * GL texture names, -1 meaning none. deleteTextures resets each to -1 and the load methods
     * generate a name on first use.
     */
    public int mainTexture;
    public int frameTexture;
    public int drawingTexture;
    public int eraserTexture;
    public int blurBackgroundTexture;
    public int patternTexture;
    public int shapeTexture;
    /**
     * Delay in milliseconds before startPlaying's message is delivered.
     */
    public int speed;
    public int cornerRadius;
    /**
     * Position in the play order to draw next; onDrawFrame advances it while playing.
     */
    public int sortOptionItemThree;
    /**
     * Position in the play order drawn last while playing; stopPlaying and resetAndRender move the
     * next position back to it.
     */
    public int mobileBtsPackageFromUrl;
    /**
     * Index into frames of the frame last drawn; the layer ranges and applyScale are tested
     * against it.
     */
    public int displayedIndex;
    /**
     * Margin value: applyMargin insets the content on every side by min(width, height) × margin /
     * 400.
     */
    public int PanelAnimationDelay;
    /**
     * Background start colour, returned by getStartColor; startColor below holds the end colour,
     * returned by getEndColor.
     */
    public int getFirstComponent;
    public int startColor;
    /**
     * A value above zero turns on applyScale's per-frame shrink.
     */
    public int scale;
    /**
     * Smaller side of the surface; the effect pass renders into a square viewport of this size.
     */
    public int squareSize;
    /**
     * Pixel size of the frame region actually sampled, with sides swapped for rotated frames; the
     * effect input size and the corner ratios are based on it.
     */
    public float effectWidth;
    public float effectHeight;
    /**
     * Size of the area the rounded corners are fitted to, from updateBounds; zero in either turns
     * corners off in onDrawFrame.
     */
    public float cornerWidth;
    public float cornerHeight;
    /**
     * Size of the shape layer's area, from updateBounds; computeShapeRect fits the frame into it.
     */
    public float shapeWidth;
    public float shapeHeight;
    /**
     * Largest fraction applyScale insets by, reached at the middle of the frame list; returned by
     * getScalePercent.
     */
    public float PopWindow;
    /**
     * Blend from the other scale type at 0 to the current one at 1; below 1 the layout helpers
     * interpolate, at 1 only the current scale type is used.
     */
    public float transitionProgress;
    public final EndAction bitmapRect;
    /**
     * Runs on the main looper; startPlaying sends it a delayed message and stopPlaying removes
     * pending ones.
     */
    public final FrameHandler handler;
    /**
     * Gray level used by glClearColor, chosen once in the constructor from the configuration's
     * uiMode bits; the field is final, so a later configuration change does not update it.
     */
    public final float clearGray;
    /**
     * Direct native-order buffers of eight floats, an (x, y) pair per corner. Drawing code refills
     * them with put and rewinds position to 0 so GL reads from the start.
     */
    public final FloatBuffer mainTextureCoords;
    public final FloatBuffer mainVertexCoords;
    public final FloatBuffer frameTextureCoords;
    public final FloatBuffer frameVertexCoords;
    public final FloatBuffer drawingTextureCoords;
    public final FloatBuffer eraserTextureCoords;
    public final FloatBuffer backgroundTextureCoords;
    public final FloatBuffer backgroundVertexCoords;
    public final FloatBuffer shapeTextureCoords;

    static {
        DEFAULT_VALUE = 0;
    }

    /**
     * Play order: INCREASE start to end, DECREASE end to start, LOOP start to end and back without
     * repeating the ends. The ordinal is what rebuildIndexes switches on; getValue is the number
     * stored in the edit history.
     */
    public enum Direction {
        /**
         * Declaration order gives the ordinals DECREASE 0, LOOP 1 and INCREASE 2, unlike the
         * stored values 1, 2 and 0; reordering these constants changes which order rebuildIndexes
         * builds.
         */
        DECREASE(1),
        LOOP(2),
        INCREASE(0);

        private final int value;

        Direction(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The editor's name for the first-frame listener: told once, on the GL thread, after the
     * first full frame has been drawn.
     */
    public interface OnReadyListener extends OnDrawFirstFrameListener {
    }

    /**
     * Told on the UI thread when the draw rect may have changed.
     */
    public interface SizeChangeListener {
        void onSizeChanged();
    }

    public GLAnimateView(Context context) {
        this(context, null);
    }

    /**
     * Sets the default editing state and then configures GL: an ES 2 context, 8 bits per colour
     * channel with alpha and a 16-bit depth buffer, a translucent holder so transparent pixels
     * show what lies behind the view, and render-when-dirty mode so frames are drawn on
     * requestRender rather than continuously.
     */
    public GLAnimateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float size;
        // Takes Utils.blurSize as it is at construction; onSurfaceChanged may lower blurSize later
        // without touching this rect.
        this.squareRect = new RectF(0.0F, 0.0F, size = Utils.blurSize, size);
        this.direction = Direction.INCREASE;
        this.aspectRatio = AspectRatio.RATIO_FREE;
        this.scaleType = ScaleType.FIT_CENTER;
        this.frameType = FrameType.FULL;
        this.backgroundType = BackgroundType.TRANSPARENT;
        this.effectType = EffectType.NO_EFFECT;
        this.BLUR = new ArrayList<>();
        this.mainTexture = -1;
        this.frameTexture = -1;
        this.drawingTexture = -1;
        this.eraserTexture = -1;
        this.blurBackgroundTexture = -1;
        this.patternTexture = -1;
        this.shapeTexture = -1;
        this.speed = 500;
        this.cornerRadius = 0;
        this.sortOptionItemThree = 0;
        this.mobileBtsPackageFromUrl = 0;
        this.displayedIndex = 0;
        this.PanelAnimationDelay = 0;
        this.getFirstComponent = 0;
        this.startColor = 0;
        this.scale = 0;
        this.squareSize = 0;
        this.effectWidth = 0.0F;
        this.effectHeight = 0.0F;
        this.cornerWidth = 0.0F;
        this.cornerHeight = 0.0F;
        this.shapeWidth = 0.0F;
        this.shapeHeight = 0.0F;
        this.PopWindow = 0.0F;
        // At 1 no scale-type blending happens until something lowers it.
        this.transitionProgress = 1.0F;
        this.bitmapRect = new EndAction(this, (byte) 7);
        // Bound to the main looper, so playback messages are handled on the UI thread, not the GL
        // thread.
        this.handler = new FrameHandler(this, Looper.getMainLooper(), (byte) 0);
        this.clearGray = (getResources().getConfiguration().uiMode & 48) == 32 ? 0.1216f : 0.9804f;
        this.setEGLContextClientVersion(2);
        this.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        // GLSurfaceView throws if the context version or config chooser is set after a renderer,
        // so setRenderer comes after both.
        this.setRenderer(this);
        this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        this.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        // The frame and shape texture buffers are filled once with the constant coordinates; the
        // other buffers are written during drawing.
        float[] textureCoordinates = GLConstants.TEXTURE_COORDS;
        // 32 bytes hold eight floats: an (x, y) pair for each of four corners.
        this.mainTextureCoords = ByteBuffer.allocateDirect(32)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        ((Buffer) this.mainTextureCoords).position(0);
        this.mainVertexCoords = ByteBuffer.allocateDirect(32)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        ((Buffer) this.mainVertexCoords).position(0);
        this.frameTextureCoords = ByteBuffer.allocateDirect(32)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(textureCoordinates);
        ((Buffer) this.frameTextureCoords).position(0);
        this.frameVertexCoords = ByteBuffer.allocateDirect(32)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        ((Buffer) this.frameVertexCoords).position(0);
        this.drawingTextureCoords = ByteBuffer.allocateDirect(32)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        ((Buffer) this.drawingTextureCoords).position(0);
        this.eraserTextureCoords = ByteBuffer.allocateDirect(32)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        ((Buffer) this.eraserTextureCoords).position(0);
        this.backgroundTextureCoords = ByteBuffer.allocateDirect(32)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        ((Buffer) this.backgroundTextureCoords).position(0);
        this.backgroundVertexCoords = ByteBuffer.allocateDirect(32)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        ((Buffer) this.backgroundVertexCoords).position(0);
        this.shapeTextureCoords = ByteBuffer.allocateDirect(32)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(textureCoordinates);
        ((Buffer) this.shapeTextureCoords).position(0);
    }

    /**
     * Makes sure the play order matches the range, then returns the position after the current
     * one, wrapping to 0 when Utils.isInvalidIndex rejects it; with four entries, position 3 gives
     * 0.
     */
    private int getNextIndex() {
        rebuildIndexes(false);
        int nextIndex = sortOptionItemThree + 1;
        if (Utils.isInvalidIndex(BLUR, nextIndex)) {
            nextIndex = 0;
        }
        return nextIndex;
    }

    /**
     * Creates one texture name. Any error flag glGetError reports, including one left by an
     * earlier GL call, makes it return -1; callers then leave their field at -1 and retry on the
     * next load.
     */
    public static int genTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        int error = GLES20.glGetError();
        if (error != 0) {
            return -1;
        }
        return textures[0];
    }

    /**
     * Points both positions at the first entry in the play order holding the frame index. In LOOP
     * order middle frames appear twice, so for 2,3,4,5,4,3 index 4 gives position 2. An absent
     * index changes nothing.
     */
    private void setIndex(int index) {
        rebuildIndexes(false);
        for (int i = 0; i < BLUR.size(); i++) {
            if (BLUR.get(i).intValue() == index) {
                sortOptionItemThree = i;
                mobileBtsPackageFromUrl = i;
                return;
            }
        }
    }

    /**
     * Only queues an event; the work happens later on the GL thread and nothing changes on the
     * calling thread.
     */
    public final void requestReset() {
        queueEvent(new RenderEvent(this, (byte) 2));
    }

    public final void changeBackground(BackgroundType type, int fromColor, int toColor) {
        // Nothing is queued when the type and both colours already match.
        if (backgroundType == type && getFirstComponent == fromColor && startColor == toColor) {
            return;
        }
        // The pattern info is cleared at once on the calling thread, before the queued event runs.
        BitmapInfo pattern = this.patternBackgroundInfo;
        if (pattern != null) {
            pattern.clear();
            this.patternBackgroundInfo = null;
        }
        queueEvent(new BackgroundTypeEvent(this, type, fromColor, toColor, (byte) 3));
    }

    /**
     * Unlike the single-value setters, it stores all six values without comparing and always
     * queues an event.
     */
    public final void setColorAdjustments(int brightness, int contrast, int exposure, int hue, int saturation,
                                          int whiteBalance) {
        int[] values = this.autoPlay;
        values[0] = brightness;
        values[1] = contrast;
        values[2] = exposure;
        values[3] = hue;
        values[4] = saturation;
        values[5] = whiteBalance;
        queueEvent(new RenderEvent(this, (byte) 6));
    }

    /**
     * The old frame bitmap is recycled before being replaced (unless it is the same one). The
     * listener is told whether the frame was removed (null info).
     */
    public final void setFrame(Bitmap info, FrameType type) {
        Bitmap old = this.frameInfo;
        if (old != null && old != info) {
            old.recycle();
        }
        this.frameInfo = info;
        OnFrameBitmapInfoUpdatedListener listener = this.strokeArray;
        if (listener != null) {
            boolean remove = (info == null);
            listener.onFrameBitmapInfoUpdated(remove);
        }
        // The frame type travels with the event; the frameType field is not written here.
        queueEvent(new ValueEvent(this, type, (byte) 21));
    }

    /**
     * Recomputes the bounds the flags select, from surfaceRect and contentRect, which applyMargin
     * must already have set. Corner and shape sizes come from the content bounds inside the
     * margin. The background takes those bounds for FIT_CENTER with the free ratio and no margin,
     * a fit into surfaceRect when a margin is set, or the whole surfaceRect otherwise. Invalid
     * bounds zero the corner and shape sizes.
     */
    public final void updateBounds(boolean updateCorner, boolean updateShape, boolean updateBackground,
                                   boolean updateFrame) {
        int radius = cornerRadius;
        float[] backgroundBounds = null;
        float[] bounds;
        // bounds stays null unless corners are on and requested, so the later steps compute their
        // own.
        if (radius > 0 && updateCorner) {
            bounds = computeContentBounds(true);
            if (Utils.isValidBounds(bounds)) {
                cornerWidth = bounds[2];
                cornerHeight = bounds[3];
            } else {
                cornerWidth = 0.0F;
                cornerHeight = 0.0F;
            }
        } else {
            bounds = null;
        }
        // The shape reuses the corner bounds when they were computed, since both come from
        // contentRect.
        if (VisibleOrGone != null && updateShape) {
            if (!Utils.isValidBounds(bounds)) {
                bounds = computeContentBounds(true);
            }
            if (Utils.isValidBounds(bounds)) {
                shapeWidth = bounds[2];
                shapeHeight = bounds[3];
            } else {
                shapeWidth = 0.0F;
                shapeHeight = 0.0F;
            }
        }
        AspectRatio free = AspectRatio.RATIO_FREE;
        ScaleType fitCenter = ScaleType.FIT_CENTER;
        if (updateBackground) {
            ScaleType type = this.scaleType;
            RectF surface = surfaceRect;
            if (type == fitCenter && aspectRatio == free) {
                // The margined content bounds serve as the background only with no margin; with a
                // margin the background is fitted into the unmargined surfaceRect and so stays
                // larger than the inset image.
                if (Utils.isValidBounds(bounds) && PanelAnimationDelay == 0) {
                    backgroundBounds = bounds;
                } else {
                    backgroundBounds = fitContentBounds(surface);
                }
            } else {
                // Any other ratio or scale type fills the whole area the ratio leaves.
                backgroundBounds = new float[]{surface.left, surface.top, surface.width(), surface.height()};
            }
            setBackgroundBounds(backgroundBounds);
        }
        if (frameInfo != null && updateFrame) {
            // The frame keeps the corner or shape bounds only without a margin; otherwise it takes
            // the background bounds, or the unmargined content bounds.
            if (!Utils.isValidBounds(bounds) || PanelAnimationDelay != 0) {
                if (Utils.isValidBounds(backgroundBounds) && this.scaleType == fitCenter && aspectRatio == free) {
                    bounds = backgroundBounds;
                } else {
                    bounds = computeContentBounds(false);
                }
            }
            // setFrameBounds may rewrite this array in place for frame types other than FULL;
            // nothing after this call reads it.
            setFrameBounds(bounds);
        }
    }

    /**
     * Fits a box for the current aspectRatio field into the surface, then either applies it at
     * once (contentRect through applyMargin, surfaceRect set to it) or, when animate is true,
     * measures every value the new box would give and starts a 450 ms animation from the old
     * values. The ratio argument is read only to choose the animation's start rect.
     */
    public final void applyAspectRatio(AspectRatio ratio, boolean animate) {
        int width = screenWidth;
        int height = screenHeight;
        AspectRatio currentRatio = this.aspectRatio;
        String tag = Utils.TAG;
        RectF surface = new RectF(0.0F, 0.0F, width, height);
        RectF target = new RectF();
        target.setEmpty();
        // Each case is a box whose width-to-height ratio is kept. Ordinal 3 and any unlisted
        // ordinal leave it empty, so the whole surface is used.
        switch (currentRatio.ordinal()) {
            case 0:
                target.set(0.0F, 0.0F, 900.0F, 1600.0F);
                break;
            case 1:
                target.set(0.0F, 0.0F, 300.0F, 400.0F);
                break;
            case 2:
                target.set(0.0F, 0.0F, 100.0F, 100.0F);
                break;
            case 4:
                target.set(0.0F, 0.0F, 300.0F, 200.0F);
                break;
            case 5:
                target.set(0.0F, 0.0F, 400.0F, 300.0F);
                break;
            case 6:
                target.set(0.0F, 0.0F, 1600.0F, 900.0F);
                break;
            case 7:
                target.set(0.0F, 0.0F, 200.0F, 300.0F);
                break;
            case 8:
                target.set(0.0F, 0.0F, 400.0F, 500.0F);
                break;
            case 9:
                target.set(0.0F, 0.0F, 500.0F, 300.0F);
                break;
            case 10:
                target.set(0.0F, 0.0F, 500.0F, 400.0F);
                break;
            case 11:
                target.set(0.0F, 0.0F, 200.0F, 100.0F);
                break;
            case 12:
                target.set(0.0F, 0.0F, 1910.0F, 1000.0F);
                break;
            case 13:
                target.set(0.0F, 0.0F, 270.0F, 100.0F);
                break;
            case 14:
                target.set(0.0F, 0.0F, 2100.0F, 900.0F);
                break;
            case 15:
                target.set(0.0F, 0.0F, 300.0F, 100.0F);
                break;
            default:
                break;
        }
        if (!target.isEmpty()) {
            Matrix matrix = new Matrix();
            matrix.reset();
            // The box is scaled uniformly and centred: 100×100 on a 1080×1920 surface scales by
            // min(10.8, 19.2) = 10.8 to 1080×1080 and lands at top 420, giving 0, 420, 1080, 1500.
            matrix.setRectToRect(target, surface, Matrix.ScaleToFit.CENTER);
            matrix.mapRect(target);
        } else {
            target = surface;
        }
        if (target.left < 0.0F) {
            target.left = 0.0F;
        }
        if (target.top < 0.0F) {
            target.top = 0.0F;
        }
        float right = target.right;
        float maxRight = screenWidth;
        if (right > maxRight) {
            target.right = maxRight;
        }
        float bottom = target.bottom;
        float maxBottom = screenHeight;
        if (bottom > maxBottom) {
            target.bottom = maxBottom;
        }
        RectF bound = surfaceRect;
        if (animate) {
            // Snapshot of everything updateBounds will change, so the old state can be put back
            // after measuring the new one.
            float oldCornerWidth = this.cornerWidth;
            float oldCornerHeight = this.cornerHeight;
            float oldShapeWidth = this.shapeWidth;
            float oldShapeHeight = this.shapeHeight;
            float[] oldBackground = new float[4];
            float[] normalized = this.normalizedBounds;
            System.arraycopy(normalized, 0, oldBackground, 0, 4);
            float oldWidth = screenWidth;
            float oldHeight = screenHeight;
            // normalizedBounds holds fractions of the surface, so the snapshot is scaled back to
            // pixels.
            oldBackground[0] = oldBackground[0] * oldWidth;
            oldBackground[1] = oldBackground[1] * oldHeight;
            oldBackground[2] *= oldWidth;
            oldBackground[3] *= oldHeight;
            float[] oldFrame = new float[4];
            float[] frame = this.frameBounds;
            System.arraycopy(frame, 0, oldFrame, 0, 4);
            // The target box is applied for a moment: updateBounds measures all four bounds
            // against it, then the saved surfaceRect and its contentRect are restored.
            RectF saved = new RectF(bound);
            applyMargin(target);
            bound.set(target);
            // setBackgroundBounds also moves the sticker guides, so they are set for the new box
            // and back for the old one within this call.
            updateBounds(true, true, true, true);
            applyMargin(saved);
            bound.set(saved);
            // Corner and shape sizes become deltas from the old values and the old values are
            // restored; both go to the animation listener.
            float cornerWidthDelta = this.cornerWidth - oldCornerWidth;
            float cornerHeightDelta = this.cornerHeight - oldCornerHeight;
            this.cornerWidth = oldCornerWidth;
            this.cornerHeight = oldCornerHeight;
            float shapeWidthDelta = this.shapeWidth - oldShapeWidth;
            float shapeHeightDelta = this.shapeHeight - oldShapeHeight;
            this.shapeWidth = oldShapeWidth;
            this.shapeHeight = oldShapeHeight;
            float[] backgroundStep = new float[4];
            float[] newBackground = new float[4];
            // The new background is read from normalizedBounds before
            // setBackgroundBounds(oldBackground) writes the old bounds back into it and into the
            // vertex buffer.
            System.arraycopy(normalized, 0, newBackground, 0, 4);
            float newWidth = screenWidth;
            float newHeight = screenHeight;
            newBackground[0] = newBackground[0] * newWidth;
            newBackground[1] = newBackground[1] * newHeight;
            newBackground[2] *= newWidth;
            newBackground[3] *= newHeight;
            setBackgroundBounds(oldBackground);
            float[] frameStep = new float[4];
            float[] newFrame = new float[4];
            // The new frame bounds are copied before setFrameBounds restores the old ones, because
            // it overwrites frameBounds.
            System.arraycopy(frame, 0, newFrame, 0, 4);
            setFrameBounds(oldFrame);
            // The animation starts from the current surfaceRect, or, when switching to the free
            // ratio with a measured background, from a background-sized box centred on the
            // surface.
            RectF from = new RectF(bound);
            float bgWidth = this.backgroundWidth;
            if (bgWidth > 0.0F) {
                float bgHeight = this.backgroundHeight;
                if (bgHeight > 0.0F && ratio == AspectRatio.RATIO_FREE) {
                    float left = (screenWidth - bgWidth) / 2.0F;
                    float top = (screenHeight - bgHeight) / 2.0F;
                    from.set(left, top, left + bgWidth, bgHeight + top);
                }
            }
            RectF current = new RectF();
            AspectAnimationListener listener = new AspectAnimationListener(this, from, target, current,
                    oldCornerWidth, cornerWidthDelta, oldCornerHeight, cornerHeightDelta, oldShapeWidth,
                    shapeWidthDelta, oldShapeHeight, shapeHeightDelta, oldBackground, newBackground, backgroundStep,
                    oldFrame, newFrame, frameStep);
            // Posted to the main looper; this method returns with surfaceRect and contentRect
            // still at their old values.
            new Handler(Looper.getMainLooper()).post(new TimedAnimation(450L, listener, bitmapRect));
            return;
        }
        // Without animation, contentRect is derived from the target before surfaceRect takes it;
        // onSurfaceChanged then calls updateBounds when it reloads.
        applyMargin(target);
        bound.set(target);
    }

    /**
     * Stores the type and both colours, measures only the background if its width or height is not
     * yet positive, then redraws from the last shown position.
     */
    public final void applyBackground(BackgroundType type, int fromColor, int toColor) {
        this.backgroundType = type;
        getFirstComponent = fromColor;
        startColor = toColor;
        float[] bounds = this.normalizedBounds;
        if (Float.compare(bounds[2], 0.0F) <= 0 || Float.compare(bounds[3], 0.0F) <= 0) {
            updateBounds(false, false, true, false);
        }
        resetAndRender();
    }

    /**
     * Takes left, top, width and height in surface pixels. It refreshes the sticker view's outline
     * and guides, writes the background vertices, and stores the size in pixels and the bounds as
     * fractions of the surface, which onDrawFrame gives the background filter. Invalid bounds
     * change nothing.
     */
    public final void setBackgroundBounds(float[] bounds) {
        if (!Utils.isValidBounds(bounds)) {
            return;
        }
        OnBoundChangedListener listener = this.sticker;
        if (listener != null) {
            float left = bounds[0];
            float top = bounds[1];
            float width = bounds[2];
            float height = bounds[3];
            float surfaceWidth = screenWidth;
            float surfaceHeight = screenHeight;
            // The listener is cast to StickerView, whose outline rect, guide points, divider and
            // threshold are read and written directly.
            StickerView view = (StickerView) listener;
            PointF topRight = view.topRightGuide;
            PointF topLeft = view.topLeftGuide;
            PointF leftBottom = view.leftBottomGuide;
            PointF leftTop = view.leftTopGuide;
            float divider = view.guideDivider;
            float threshold = view.snapThreshold;
            RectF rect = view.boundRect;
            try {
                // The bound is shown only when it nearly fills the surface in one direction
                boolean visible = width > 0.0F && height > 0.0F
                        && (Math.abs(width - surfaceWidth) < threshold || Math.abs(height - surfaceHeight) < threshold);
                view.boundVisible = visible;
                if (visible) {
                    // Grown by one pixel on each side, so the outline sits just outside the
                    // background.
                    rect.set(left - 1.0F, top - 1.0F, left + width + 1.0F, top + height + 1.0F);
                    if (view.showGuides) {
                        // Each guide is one divider-th of the outline in from its corner: a
                        // 300-wide outline with divider 3 puts the top guides 100 and 200 pixels
                        // from the left edge.
                        float stepX = rect.width() / divider;
                        float stepY = rect.height() / divider;
                        leftTop.set(rect.left, rect.top + stepY);
                        leftBottom.set(rect.left, rect.bottom - stepY);
                        topLeft.set(rect.left + stepX, rect.top);
                        topRight.set(rect.right - stepX, rect.top);
                        view.rightTopGuide.set(rect.right, leftTop.y);
                        view.rightBottomGuide.set(rect.right, leftBottom.y);
                        view.bottomLeftGuide.set(topLeft.x, rect.bottom);
                        view.bottomRightGuide.set(topRight.x, rect.bottom);
                    }
                }
            } catch (Exception e) {
                String tag = Utils.TAG;
                // Any failure hides the outline instead of propagating.
                view.boundVisible = false;
            } finally {
                // Runs whether or not the update failed.
                if (view.shouldRedraw()) {
                    view.postInvalidate();
                }
            }
        }
        // Vertices are written in place and the buffer rewound so GL reads from its start.
        float[] vertices = GLHelper.toVertices(bounds[0], bounds[1], bounds[2], bounds[3], screenWidth, screenHeight);
        ((Buffer) backgroundVertexCoords.put(vertices)).position(0);
        float width = backgroundWidth = bounds[2];
        float height = backgroundHeight = bounds[3];
        float left = bounds[0];
        int surfaceWidth = screenWidth;
        // For bounds 60, 420, 960, 1080 on a 1080×1920 surface this stores about 0.0556, 0.21875,
        // 0.8889 and 0.5625.
        float[] normalized = this.normalizedBounds;
        normalized[0] = left / surfaceWidth;
        float top = bounds[1];
        int surfaceHeight = screenHeight;
        normalized[1] = top / surfaceHeight;
        normalized[2] = width / surfaceWidth;
        normalized[3] = height / surfaceHeight;
    }

    /**
     * Stores the given bounds in frameBounds. For any frame type but FULL it fits the frame bitmap
     * inside them, keeping its aspect, and shifts it to one side; FULL stretches the frame over
     * the bounds. The array passed in is rewritten with the aligned rect and the frame vertices
     * are rebuilt from it. Nothing happens without a frame bitmap or with invalid bounds.
     */
    public final void setFrameBounds(float[] bounds) {
        if (Utils.isValidBounds(bounds) && frameInfo != null) {
            float[] saved = this.frameBounds;
            System.arraycopy(bounds, 0, saved, 0, saved.length);
            if (frameType != FrameType.FULL) {
                float width = frameInfo.getWidth();
                float height = frameInfo.getHeight();
                RectF source = frameSource;
                float offsetY = 0.0F;
                source.set(0.0F, 0.0F, width, height);
                float left = bounds[0];
                float top = bounds[1];
                float right = bounds[2] + left;
                float bottom = bounds[3] + top;
                RectF dest = frameDest;
                dest.set(left, top, right, bottom);
                Matrix matrix = frameMatrix;
                matrix.reset();
                // A 400×400 frame in bounds 0, 0, 1000, 500 scales to 500×500 and is centred at
                // left 250.
                matrix.setRectToRect(source, dest, Matrix.ScaleToFit.CENTER);
                matrix.mapRect(source);
                // Align the frame to the side selected by the frame type
                int ordinal = frameType.ordinal();
                float offsetX;
                // Ordinals 1 and 3 move the fitted frame to the left or right edge of the bounds,
                // 2 and 4 to the top or bottom; any other ordinal keeps it centred.
                if (ordinal == 1) {
                    offsetX = bounds[0] - source.left;
                } else if (ordinal == 3) {
                    offsetX = source.left - bounds[0];
                } else {
                    offsetX = 0.0F;
                }
                int ordinalY = frameType.ordinal();
                if (ordinalY == 2) {
                    offsetY = bounds[1] - source.top;
                } else if (ordinalY == 4) {
                    offsetY = source.top - bounds[1];
                }
                // With the example above, ordinal 1 shifts by -250 to left 0, and ordinal 3 by
                // +250 to left 500 so the right edge meets 1000.
                source.offset(offsetX, offsetY);
                bounds[0] = source.left;
                bounds[1] = source.top;
                bounds[2] = source.width();
                bounds[3] = source.height();
            }
            float[] vertices = GLHelper.toVertices(bounds[0], bounds[1], bounds[2], bounds[3], screenWidth,
                    screenHeight);
            ((Buffer) frameVertexCoords.put(vertices)).position(0);
        }
    }

    /**
     * Measures the corner and shape sizes the new margin would give by applying it for a moment,
     * restores the margin and contentRect, then animates the margin from old to new over 350 ms,
     * handing the size deltas to the listener. PanelAnimationDelay still holds the old margin when
     * this returns, and background and frame bounds are not measured here.
     */
    public final void animateMargin(int margin) {
        float oldCornerWidth = this.cornerWidth;
        float oldCornerHeight = this.cornerHeight;
        float oldShapeWidth = this.shapeWidth;
        float oldShapeHeight = this.shapeHeight;
        int oldMargin = PanelAnimationDelay;
        PanelAnimationDelay = margin;
        RectF bound = surfaceRect;
        applyMargin(bound);
        updateBounds(true, true, false, false);
        PanelAnimationDelay = oldMargin;
        applyMargin(bound);
        float cornerWidthDelta = this.cornerWidth - oldCornerWidth;
        float cornerHeightDelta = this.cornerHeight - oldCornerHeight;
        this.cornerWidth = oldCornerWidth;
        this.cornerHeight = oldCornerHeight;
        float shapeWidthDelta = this.shapeWidth - oldShapeWidth;
        float shapeHeightDelta = this.shapeHeight - oldShapeHeight;
        this.shapeWidth = oldShapeWidth;
        this.shapeHeight = oldShapeHeight;
        Utils.animateValue(PanelAnimationDelay, margin, 350L,
                new MarginAnimationListener(this, oldCornerWidth, cornerWidthDelta, oldCornerHeight,
                        cornerHeightDelta, oldShapeWidth, shapeWidthDelta, oldShapeHeight, shapeHeightDelta),
                bitmapRect);
    }

    /**
     * Writes contentRect as the given rect inset on every side; with margin 20, a 1080×1080 rect
     * at top 420 is inset by 1080 × 20 / 400 = 54 to 54, 474, 1026, 1446. Margin 0 copies the rect
     * unchanged.
     */
    public final void applyMargin(RectF rect) {
        RectF content = contentRect;
        content.set(rect);
        int margin = PanelAnimationDelay;
        float width = content.width();
        float height = content.height();
        String tag = Utils.TAG;
        float inset = Math.min(width, height) * margin / 400.0F;
        content.inset(inset, inset);
    }

    // Shrinks the rect along a sine curve over the frame sequence when scaling is enabled
    public final void applyScale(RectF rect) {
        if (scale > 0 && frames.size() > 1) {
            // With five frames and displayedIndex 2 the angle is 2/4 × π, the sine is 1 and the
            // full PopWindow applies; at the first and last frame the sine is about 0 and nothing
            // shrinks. PopWindow 0.1 insets 10% of the width on each side.
            float amount = (float) Math.sin((float) displayedIndex / (frames.size() - 1) * 3.141592653589793)
                    * PopWindow;
            rect.inset(rect.width() * amount, rect.height() * amount);
        }
    }

    /**
     * Fills BLUR from the inclusive range startIdx..endIdx according to the direction ordinal. For
     * range 2..5: ordinal 0 gives 5,4,3,2, ordinal 1 gives 2,3,4,5,4,3 (2n-2 entries, so wrapping
     * does not repeat the ends), ordinal 2 gives 2,3,4,5.
     */
    public final void rebuildIndexes(boolean force) {
        int ordinal = direction.ordinal();
        ArrayList<Integer> indexes = this.BLUR;
        if (ordinal == 0) {
            // Without force the list is rebuilt only when its length differs, so moving the range
            // from 0..3 to 4..7 keeps the old 0,1,2,3; setRange and rebuildSequenceAsync pass
            // true.
            if (indexes.size() != endIdx - startIdx + 1 || force) {
                indexes.clear();
                for (int i = endIdx; i >= startIdx; i--) {
                    indexes.add(i);
                }
            }
        } else if (ordinal == 1) {
            if (indexes.size() != (endIdx - startIdx + 1) * 2 - 2 || force) {
                indexes.clear();
                for (int i = startIdx; i < endIdx + 1; i++) {
                    indexes.add(i);
                }
                for (int i = endIdx - 1; i >= startIdx + 1; i--) {
                    indexes.add(i);
                }
            }
        } else if (ordinal == 2) {
            if (indexes.size() != endIdx - startIdx + 1 || force) {
                indexes.clear();
                for (int i = startIdx; i < endIdx + 1; i++) {
                    indexes.add(i);
                }
            }
        }
    }

    /**
     * Writes the part of the frame texture to sample as left, top, right, bottom in 0..1. Types
     * other than CROP_CENTER sample the whole crop rect. CROP_CENTER fits a box shaped like
     * contentRect, with sides swapped for rotated frames, centred into the crop in pixels, then
     * divides back by the texture size.
     */
    public final void computeTextureRect(boolean rotated, int width, int height, ScaleType type, float[] out) {
        RectF crop = currentInfo.getCropRect();
        if (type == ScaleType.CROP_CENTER) {
            float left = crop.left;
            float scaleX = width;
            float top = crop.top;
            float scaleY = height;
            float right = crop.right * scaleX;
            float bottom = crop.bottom * scaleY;
            RectF source = cropSource;
            source.set(left * scaleX, top * scaleY, right, bottom);
            RectF content = contentRect;
            RectF dest = cropDest;
            if (rotated) {
                dest.set(0.0F, 0.0F, content.height(), content.width());
            } else {
                dest.set(0.0F, 0.0F, content.width(), content.height());
            }
            Matrix matrix = cropMatrix;
            matrix.reset();
            // For a full crop of a 1000×1000 texture and a 500×1000 content box the scale is
            // min(2, 1) = 1, so the box stays 500×1000 and is centred at left 250, giving 0.25, 0,
            // 0.75, 1.
            matrix.setRectToRect(dest, source, Matrix.ScaleToFit.CENTER);
            matrix.mapRect(dest);
            out[0] = dest.left / scaleX;
            out[1] = dest.top / scaleY;
            out[2] = dest.right / scaleX;
            out[3] = dest.bottom / scaleY;
            return;
        }
        // The crop rect is already in 0..1, so it is used as is.
        out[0] = crop.left;
        out[1] = crop.top;
        out[2] = crop.right;
        out[3] = crop.bottom;
    }

    /**
     * Writes left, top, width and height in surface pixels, not right and bottom. FIT_CENTER
     * centres the size Utils.fitSize gives inside contentRect: a fitted 1080×864 in a 1080×1920
     * content rect lands at top 528. Other types fill contentRect.
     */
    public final void computeImageRect(ScaleType type, float[] out) {
        ScaleType fitCenter = ScaleType.FIT_CENTER;
        RectF content = contentRect;
        float width;
        float height;
        float left;
        float top;
        if (type == fitCenter) {
            float contentWidth = content.width();
            float contentHeight = content.height();
            float[] fitted = Utils.fitSize(currentInfo.getDisplayWidth(), currentInfo.getDisplayHeight(),
                    contentWidth, contentHeight);
            width = fitted[0];
            height = fitted[1];
            left = (contentWidth - width) / 2.0F + content.left;
            top = (contentHeight - height) / 2.0F + content.top;
        } else {
            left = content.left;
            top = content.top;
            width = content.width();
            height = content.height();
        }
        out[0] = left;
        out[1] = top;
        out[2] = width;
        out[3] = height;
    }

    /**
     * With withMargin it lays out in contentRect, else in surfaceRect; FIT_CENTER fits the frames'
     * size there, other types take the whole rect. Any exception yields an all-zero array, which
     * the callers test with Utils.isValidBounds.
     */
    public final float[] computeContentBounds(boolean withMargin) {
        try {
            RectF rect;
            if (withMargin) {
                rect = contentRect;
            } else {
                rect = surfaceRect;
            }
            if (scaleType == ScaleType.FIT_CENTER) {
                return fitContentBounds(rect);
            }
            return new float[]{rect.left, rect.top, rect.width(), rect.height()};
        } catch (Exception e) {
            String tag = Utils.TAG;
            return new float[]{0.0F, 0.0F, 0.0F, 0.0F};
        }
    }

    /**
     * Works out where an overlay bitmap (drawing or eraser) samples so it follows the frame's
     * crop, scale type, transition, rotation, flip and applyScale. The result is rect in 0..1
     * overlay space, plus center and scale for the layer filter.
     */
    public final void computeOverlayCoords(BitmapInfo info, RectF rect, RectF bounds, Matrix matrix, float[] scale,
                                           float[] center) {
        int overlayWidth = info.getWidth();
        int overlayHeight = info.getHeight();
        int imageWidth = currentInfo.getWidth();
        int imageHeight = currentInfo.getHeight();
        float sourceWidth = imageWidth;
        float sourceHeight = imageHeight;
        rect.set(0.0F, 0.0F, sourceWidth, sourceHeight);
        float targetWidth = overlayWidth;
        float targetHeight = overlayHeight;
        bounds.set(0.0F, 0.0F, targetWidth, targetHeight);
        matrix.reset();
        // Maps frame pixels into overlay pixels, so an overlay stored at another resolution than
        // the frame lines up with the same crop.
        matrix.setRectToRect(rect, bounds, Matrix.ScaleToFit.CENTER);
        RectF crop = currentInfo.getCropRect();
        rect.set(crop.left * sourceWidth, crop.top * sourceHeight, crop.right * sourceWidth,
                crop.bottom * sourceHeight);
        matrix.mapRect(rect);
        float progress = this.transitionProgress;
        int compare = Float.compare(progress, 1.0F);
        float[] result = this.interpolated;
        // During a transition the other scale type goes into interpolateFrom, the current one into
        // interpolateTo, and the blend into interpolated.
        if (compare < 0) {
            float left = rect.left;
            float top = rect.top;
            float right = rect.right;
            float bottom = rect.bottom;
            ScaleType type = this.scaleType;
            ScaleType fitCenter = ScaleType.FIT_CENTER;
            computeOverlayRect(type == fitCenter ? ScaleType.CROP_CENTER : fitCenter, info, matrix, rect, bounds,
                    interpolateFrom);
            // computeOverlayRect overwrites rect, so the mapped crop is put back before the second
            // call.
            rect.set(left, top, right, bottom);
            computeOverlayRect(this.scaleType, info, matrix, rect, bounds, interpolateTo);
            Utils.interpolate(this.transitionProgress, interpolateFrom, interpolateTo, result);
        } else {
            computeOverlayRect(this.scaleType, info, matrix, rect, bounds, this.interpolated);
        }
        rect.set(result[0], result[1], result[2], result[3]);
        // For a rotated overlay the scales correct for the surface aspect: a 400×300 rect with
        // surfaceRatio 0.5625 gives a scaled height of 168.75, so scale[0] ≈ 0.422 and scale[1] ≈
        // 2.370.
        if (info.isRotated()) {
            float ratio = this.surfaceRatio;
            float scaledHeight = rect.height() * ratio;
            scale[0] = scaledHeight / rect.width();
            scale[1] = rect.width() / scaledHeight;
        } else {
            scale[0] = 1.0F;
            scale[1] = 1.0F;
        }
        // Divided by the overlay size to get texture coordinates in 0..1.
        rect.set(rect.left / targetWidth, rect.top / targetHeight, rect.right / targetWidth,
                rect.bottom / targetHeight);
        // The same shrink as the frame's texture region, so the layer stays aligned with the
        // frame.
        applyScale(rect);
        center[0] = rect.centerX();
        center[1] = rect.centerY();
        // Flips are applied as a sign on the scale after the rotation correction.
        scale[0] *= info.isFlipHorizontal() ? -1.0F : 1.0F;
        scale[1] *= info.isFlipVertical() ? -1.0F : 1.0F;
    }

    /**
     * For CROP_CENTER, fits a box shaped like contentRect (sides swapped when the overlay is
     * rotated) centred inside rect and writes it back into rect; bounds and matrix are overwritten
     * too. For 800×800 and a 500×1000 box the scale is 0.8, giving 400×800 starting 200 in. Output
     * is left, top, right, bottom.
     */
    public final void computeOverlayRect(ScaleType type, BitmapInfo info, Matrix matrix, RectF rect, RectF bounds,
                                         float[] out) {
        if (type == ScaleType.CROP_CENTER) {
            boolean rotated = info.isRotated();
            RectF content = contentRect;
            if (rotated) {
                bounds.set(0.0F, 0.0F, content.height(), content.width());
            } else {
                bounds.set(0.0F, 0.0F, content.width(), content.height());
            }
            matrix.reset();
            matrix.setRectToRect(bounds, rect, Matrix.ScaleToFit.CENTER);
            matrix.mapRect(rect, bounds);
        }
        out[0] = rect.left;
        out[1] = rect.top;
        out[2] = rect.right;
        out[3] = rect.bottom;
    }

    public AspectRatio getAspectRatio() {
        return aspectRatio;
    }

    public BackgroundType getBackgroundType() {
        return backgroundType;
    }

    public BitmapInfo getBlurBackgroundInfo() {
        return blurBackgroundInfo;
    }

    public int getBrightnessValue() {
        return autoPlay[0];
    }

    /**
     * Null until onSurfaceCreated has built the effect group, or when it does not hold exactly two
     * filters.
     */
    public float[] getColorsAdjustmentValues() {
        if (hasEffectFilters()) {
            return effectFilters.getFirstFilter().getAdjustmentValues();
        }
        return null;
    }

    public int getContrastValue() {
        return autoPlay[1];
    }

    public int getCornerRadius_2() {
        return cornerRadius;
    }

    /**
     * Frame index at the last shown position; if that position is past the end of the play order
     * it falls back to the next position and stores it. Any failure, such as an empty order,
     * returns 0.
     */
    public int getCurrentIndex() {
        ArrayList<Integer> indexes = this.BLUR;
        int size = indexes.size();
        int index = mobileBtsPackageFromUrl;
        if (size <= index) {
            index = sortOptionItemThree;
            mobileBtsPackageFromUrl = index;
        }
        try {
            return indexes.get(index);
        } catch (Exception e) {
            String tag = Utils.TAG;
            return 0;
        }
    }

    public Direction getDirection() {
        return direction;
    }

    public BitmapInfo getDrawingBitmapInfo() {
        return drawingInfo;
    }

    /**
     * A null effect type reads as no effect.
     */
    public FilterFactory.FilterType getEffectFilterType() {
        EffectType effect = this.effectType;
        return effect == null ? FilterFactory.FilterType.NO_EFFECT : effect.filterType;
    }

    /**
     * The end colour lives in the field named startColor.
     */
    public int getEndColor() {
        return startColor;
    }

    /**
     * The drawing range ends at SCALE.
     */
    public int getEndDrawingIdx() {
        return SCALE;
    }

    public int getEndEffectIdx() {
        return endEffectIdx;
    }

    public int getEndEraserIdx() {
        return endEraserIdx;
    }

    public int getEndFrameIdx() {
        return endFrameIdx;
    }

    public int getEndIdx() {
        return endIdx;
    }

    public BitmapInfo getEraserBitmapInfo() {
        return eraserInfo;
    }

    public int getExposureValue() {
        return autoPlay[2];
    }

    public Bitmap getFrameBitmap() {
        return frameInfo;
    }

    public FrameType getFrameType() {
        return frameType;
    }

    public int getHueValue() {
        return autoPlay[3];
    }

    public int getMargin() {
        return PanelAnimationDelay;
    }

    public BitmapInfo getPatternBackgroundInfo() {
        return patternBackgroundInfo;
    }

    public int getSaturationValue() {
        return autoPlay[4];
    }

    public int getScale() {
        return scale;
    }

    public float getScalePercent() {
        return this.PopWindow;
    }

    public ScaleType getScaleType() {
        return scaleType;
    }

    public BitmapInfo getShapeBitmapInfo() {
        return VisibleOrGone;
    }

    public int getSpeed() {
        return this.speed;
    }

    /**
     * The start colour lives in the field named getFirstComponent.
     */
    public int getStartColor() {
        return this.getFirstComponent;
    }

    public int getStartDrawingIdx() {
        return startDrawingIdx;
    }

    public int getStartEffectIdx() {
        return mPierceStatus;
    }

    public int getStartEraserIdx() {
        return startEraserIdx;
    }

    public int getStartFrameIdx() {
        return startFrameIdx;
    }

    public int getStartIdx() {
        return startIdx;
    }

    public int getSurfaceHeight() {
        return this.screenHeight;
    }

    public int getSurfaceWidth() {
        return this.screenWidth;
    }

    public int getWhiteBalanceValue() {
        return autoPlay[5];
    }

    /**
     * Centres the frames' content size, as fitted by Utils.fitSize, inside rect. In 54, 474, 1026,
     * 1446 a fitted 972×729 gives 54, 595.5, 972, 729. Any exception, such as a null frame list,
     * yields zeros.
     */
    public final float[] fitContentBounds(RectF rect) {
        try {
            float width = rect.width();
            float height = rect.height();
            float[] size = Utils.getContentSize(width, height, frames);
            float[] fitted = Utils.fitSize(size[0], size[1], width, height);
            float fittedWidth = fitted[0];
            float fittedHeight = fitted[1];
            return new float[]{(width - fittedWidth) / 2.0F + rect.left, (height - fittedHeight) / 2.0F + rect.top,
                    fittedWidth, fittedHeight};
        } catch (Exception e) {
            return new float[]{0.0F, 0.0F, 0.0F, 0.0F};
        }
    }

    /**
     * For FIT_CENTER with a known shape size, fits the frame's display size centred into the shape
     * area and returns left, top, right, bottom in shape pixels: 1000×500 into 800×800 gives 0,
     * 200, 800, 600. Otherwise the whole shape area.
     */
    public final void computeShapeRect(ScaleType type, float[] out) {
        float width = this.shapeWidth;
        if (width > 0.0F && this.shapeHeight > 0.0F && type == ScaleType.FIT_CENTER) {
            float displayWidth = currentInfo.getDisplayWidth();
            float displayHeight = currentInfo.getDisplayHeight();
            RectF source = shapeSource;
            source.set(0.0F, 0.0F, displayWidth, displayHeight);
            float destWidth = this.shapeWidth;
            float destHeight = this.shapeHeight;
            RectF dest = shapeDest;
            dest.set(0.0F, 0.0F, destWidth, destHeight);
            Matrix matrix = shapeMatrix;
            matrix.reset();
            matrix.setRectToRect(source, dest, Matrix.ScaleToFit.CENTER);
            matrix.mapRect(dest, source);
            out[0] = dest.left;
            out[1] = dest.top;
            out[2] = dest.right;
            out[3] = dest.bottom;
            return;
        }
        out[0] = 0.0F;
        out[1] = 0.0F;
        out[2] = width;
        out[3] = this.shapeHeight;
    }

    /**
     * True only for the group onSurfaceCreated builds, colour adjustment plus effect.
     */
    public final boolean hasEffectFilters() {
        FilterGroup effects = this.effectFilters;
        return effects != null && effects.filters.size() == 2;
    }

    /**
     * Returns false only when frames has an entry 0, index is a valid position in the play order
     * and the frame index stored there is valid in frames.
     */
    public final boolean isIndexInvalid(int index) {
        if (!Utils.isInvalidIndex(frames, 0)) {
            ArrayList<Integer> indexes = this.BLUR;
            if (!Utils.isInvalidIndex(indexes, index)) {
                int frameIndex = indexes.get(index);
                if (!Utils.isInvalidIndex(frames, frameIndex)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Runs on the calling thread: moves both positions to the frame index, then asks for a render.
     */
    public final void showIndex(int index) {
        setIndex(index);
        requestRender();
    }

    /**
     * Stores the range, rebuilds the order at once with force, and selects and draws current only
     * when it is zero or more.
     */
    public final void setRange(int start, int end, int current) {
        startIdx = start;
        endIdx = end;
        rebuildIndexes(true);
        if (current >= 0) {
            setIndex(current);
            requestRender();
        }
    }

    /**
     * Load pattern shared by the layer loaders: generate a name on first use and set it up,
     * otherwise bind the existing one, then load the image while it is bound and unbind. If
     * genTexture fails the field stays -1 and the next call tries again. Nothing happens while the
     * info is null.
     */
    public final void loadBlurBackgroundTexture() {
        if (blurBackgroundInfo != null) {
            int texture = this.blurBackgroundTexture;
            if (texture == -1) {
                int generated = genTexture();
                this.blurBackgroundTexture = generated;
                if (generated == -1) {
                    return;
                }
                GLES20.glBindTexture(3553, generated);
                GLHelper.setupTexture();
            } else {
                GLES20.glBindTexture(3553, texture);
            }
            String path = blurBackgroundInfo.getPath();
            // The boolean from Compression.loadTexture is not checked here.
            Compression.loadTexture(blurBackgroundInfo.getWidth(), path, blurBackgroundInfo.getHeight());
            GLES20.glBindTexture(3553, 0);
        }
    }

    /**
     * Composes one frame. A labelled block uploads the frame at the current play position, lays
     * out its vertices, texture region, transform and corner values, and advances the position
     * while playing; if the texture cannot be made or loaded nothing is drawn. Then it sets up the
     * layers, runs the effect group when needed, prepares the background, clears, and draws
     * background, layered frame and overlay frame in that order.
     */
    @Override
    public final void onDrawFrame(GL10 gl) {
        // When drawing is not allowed or force paused the method returns without even clearing.
        if (allowDraw && !this.forcePaused) {
            int index = sortOptionItemThree;
            String tag = Utils.TAG;
            boolean invalid = isIndexInvalid(index);
            ScaleType cropCenter = ScaleType.CROP_CENTER;
            ScaleType fitCenter = ScaleType.FIT_CENTER;
            float[] corner = this.cornerParams;
            float[] matrixValues = this.scaleRatio;
            FloatBuffer vertexCoords = this.mainVertexCoords;
            float[] to = this.interpolateTo;
            float[] from = this.interpolateFrom;
            float[] result = this.interpolated;
            FloatBuffer textureCoords = this.mainTextureCoords;
            boolean loaded;
            loadFrame:
            {
                if (!invalid) {
                    int textureId = this.mainTexture;
                    // A failed name leaves mainTexture at -1 so the next draw retries; this draw
                    // ends without drawing.
                    if (textureId == -1) {
                        int generated = genTexture();
                        this.mainTexture = generated;
                        if (generated == -1) {
                            loaded = false;
                            break loadFrame;
                        }
                        GLES20.glBindTexture(3553, generated);
                        GLHelper.setupTexture();
                    } else {
                        GLES20.glBindTexture(3553, textureId);
                    }
                    ArrayList<BitmapInfo> frameList = this.frames;
                    int position = sortOptionItemThree;
                    ArrayList<Integer> indexes = this.BLUR;
                    // currentInfo switches to the frame at the current position here, so every
                    // helper below works on this frame.
                    String path = (this.currentInfo = frameList.get(indexes.get(position))).getPath();
                    // When loading fails the layout is skipped, yet the position still advances
                    // below and nothing is drawn.
                    loaded = Compression.loadTexture(this.currentInfo.getWidth(), path, this.currentInfo.getHeight());
                    if (loaded) {
                        int compare = Float.compare(this.transitionProgress, 1.0F);
                        ScaleType type = this.scaleType;
                        if (compare < 0) {
                            // During a transition the image rects of the other and the current
                            // scale type are blended. computeImageRect returns width and height,
                            // so they become right and bottom for the blend and go back afterwards
                            // for GLHelper.toVertices.
                            computeImageRect(type == fitCenter ? cropCenter : fitCenter, from);
                            from[2] += from[0];
                            from[3] += from[1];
                            computeImageRect(this.scaleType, to);
                            to[2] += to[0];
                            to[3] += to[1];
                            Utils.interpolate(this.transitionProgress, from, to, result);
                            result[2] -= result[0];
                            result[3] -= result[1];
                        } else {
                            computeImageRect(type, result);
                        }
                        ((Buffer) vertexCoords.put(GLHelper.toVertices(result[0], result[1], result[2], result[3],
                                screenWidth, screenHeight))).position(0);
                        BitmapInfo info = this.currentInfo;
                        if (info != null) {
                            boolean rotated = info.isRotated();
                            int width = this.currentInfo.getWidth();
                            int height = this.currentInfo.getHeight();
                            int compareProgress = Float.compare(this.transitionProgress, 1.0F);
                            ScaleType currentType = this.scaleType;
                            if (compareProgress < 0) {
                                ScaleType otherType = currentType == fitCenter ? cropCenter : fitCenter;
                                // from and to are the same arrays as interpolateFrom and
                                // interpolateTo, so the blend below combines these two texture
                                // rects.
                                computeTextureRect(rotated, width, height, otherType, this.interpolateFrom);
                                computeTextureRect(rotated, width, height, this.scaleType, this.interpolateTo);
                                Utils.interpolate(this.transitionProgress, from, to, result);
                            } else {
                                computeTextureRect(rotated, width, height, currentType, this.interpolated);
                            }
                            float rectLeft = result[0];
                            float rectTop = result[1];
                            float rectRight = result[2];
                            float rectBottom = result[3];
                            RectF texture = textureRect;
                            texture.set(rectLeft, rectTop, rectRight, rectBottom);
                            applyScale(texture);
                            float left = texture.left;
                            float top = texture.top;
                            float bottom = texture.bottom;
                            float right = texture.right;
                            ((Buffer) textureCoords.put(new float[]{left, top, left, bottom, right, top, right, bottom}))
                                    .position(0);
                            // rotateM and scaleM multiply on the right, so vertices are rotated
                            // first and flipped after.
                            android.opengl.Matrix.setIdentityM(matrixValues, 0);
                            if (this.currentInfo.isFlipped()) {
                                android.opengl.Matrix.scaleM(matrixValues, 0,
                                        this.currentInfo.isFlipHorizontal() ? -1.0F : 1.0F,
                                        !this.currentInfo.isFlipVertical() ? 1.0F : -1.0F, 1.0F);
                            }
                            if (this.currentInfo.hasRotation()) {
                                float rotation = this.currentInfo.getRotation();
                                android.opengl.Matrix.rotateM(this.scaleRatio, 0, rotation, 0.0F, 0.0F, 1.0F);
                            }
                            // Sampled region in pixels: 0.25..0.75 of a 1000-wide texture is 500
                            // wide; a rotated frame swaps the sides.
                            if (rotated) {
                                effectWidth = texture.height() * height;
                                effectHeight = texture.width() * width;
                            } else {
                                effectWidth = texture.width() * width;
                                effectHeight = texture.height() * height;
                            }
                            // Corners need a radius and a measured corner area; otherwise the
                            // factors are zeroed below.
                            if (cornerRadius != 0 && this.cornerHeight != 0.0F && this.cornerWidth != 0.0F) {
                                boolean rotatedInfo = this.currentInfo.isRotated();
                                float scaleX;
                                float scaleY;
                                float ratio;
                                // With an effect pass the centre is 0.5, the scale factors 1 and
                                // the ratio the sampled region's aspect; otherwise centre and
                                // scale factors come from the sampled texture region and the ratio
                                // from the frame's pixel size, swapped for rotated frames.
                                if (needsEffectPass()) {
                                    corner[4] = 0.5F;
                                    corner[5] = 0.5F;
                                    ratio = effectWidth / effectHeight;
                                    scaleX = 1.0F;
                                    scaleY = 1.0F;
                                } else {
                                    float numerator;
                                    int denominator;
                                    if (rotatedInfo) {
                                        scaleX = texture.height();
                                        scaleY = texture.width();
                                        corner[4] = texture.centerY();
                                        corner[5] = texture.centerX();
                                        numerator = this.currentInfo.getHeight();
                                        denominator = this.currentInfo.getWidth();
                                    } else {
                                        scaleX = texture.width();
                                        scaleY = texture.height();
                                        corner[4] = texture.centerX();
                                        corner[5] = texture.centerY();
                                        numerator = this.currentInfo.getWidth();
                                        denominator = this.currentInfo.getHeight();
                                    }
                                    // numerator is a float, so this divides in floating point:
                                    // 1000 and 800 give 1.25.
                                    ratio = numerator / denominator;
                                }
                                float sourceWidth = effectWidth;
                                float sourceHeight = effectHeight;
                                RectF source = cropSource;
                                source.set(0.0F, 0.0F, sourceWidth, sourceHeight);
                                float destWidth = this.cornerWidth;
                                float destHeight = this.cornerHeight;
                                RectF dest = cropDest;
                                dest.set(0.0F, 0.0F, destWidth, destHeight);
                                Matrix matrix = cropMatrix;
                                matrix.reset();
                                matrix.setRectToRect(source, dest, Matrix.ScaleToFit.CENTER);
                                matrix.mapRect(source);
                                // For an effect region of 500×800 and a corner area of 600×900 the
                                // fitted region is 562.5×900, so corner[1] = 600 / 562.5 × 0.5 ×
                                // scaleX ≈ 0.533 × scaleX and corner[2] = 0.5 × scaleY.
                                corner[1] = this.cornerWidth / source.width() * scaleX * 0.5F;
                                float cornerY = corner[2] = this.cornerHeight / source.height() * scaleY * 0.5F;
                                // The longer side of the corner area decides which factor takes
                                // the ratio: for 600×900, corner[6] is 1 and corner[7] is 1/ratio,
                                // so only corner[2] is divided by the ratio.
                                if (this.cornerWidth > this.cornerHeight) {
                                    corner[6] = ratio;
                                    corner[7] = 1.0F;
                                } else {
                                    corner[6] = 1.0F;
                                    corner[7] = 1.0F / ratio;
                                }
                                corner[1] *= corner[6];
                                corner[2] = cornerY * corner[7];
                            } else {
                                // Radius and aspect factors are zeroed; the centre entries keep
                                // their earlier values.
                                corner[1] = 0.0F;
                                corner[2] = 0.0F;
                                corner[6] = 0.0F;
                                corner[7] = 0.0F;
                            }
                        }
                    }
                    GLES20.glBindTexture(3553, 0);
                    // Frame index just uploaded, which every range check below uses.
                    displayedIndex = indexes.get(sortOptionItemThree);
                    // While playing, the drawn position becomes the last shown one and the next
                    // position moves on, wrapping at the end of the play order.
                    if (playing) {
                        mobileBtsPackageFromUrl = sortOptionItemThree;
                        sortOptionItemThree = getNextIndex();
                    }
                } else {
                    loaded = false;
                }
            }
            if (loaded) {
                // Called on the GL thread with the frame index just drawn.
                OnFrameUpdateListener frameListener = this.frameArray;
                if (frameListener != null) {
                    int shown = displayedIndex;
                    frameListener.onFrame(shown);
                }
                BitmapInfo eraser = this.eraserInfo;
                float[] eraserScaleValues = this.eraserScale;
                float[] eraserCenterValues = this.eraserCenter;
                FloatBuffer eraserCoords = this.eraserTextureCoords;
                int eraserIndex;
                LayerFilter layer;
                // The eraser layer is used only when its info and texture exist and the shown
                // frame lies in its range. Otherwise the filter gets texture -1 but keeps the
                // centre, scale and coordinates from earlier draws.
                if (eraser != null && eraserTexture != -1 && (eraserIndex = displayedIndex) >= startEraserIdx
                        && eraserIndex <= endEraserIdx) {
                    RectF rect = eraserRect;
                    computeOverlayCoords(eraser, rect, eraserBounds, eraserMatrix, this.eraserScale, this.eraserCenter);
                    float left = rect.left;
                    float top = rect.top;
                    float bottom = rect.bottom;
                    float right = rect.right;
                    ((Buffer) eraserCoords.put(new float[]{left, top, left, bottom, right, top, right, bottom}))
                            .position(0);
                    layer = this.layerFilter;
                    layer.eraserTexture = eraserTexture;
                    layer.eraserTextureCoords = eraserCoords;
                    float[] layerCenter = layer.eraserCenter;
                    layerCenter[0] = eraserCenterValues[0];
                    layerCenter[1] = eraserCenterValues[1];
                    float[] layerScale = layer.eraserScale;
                    layerScale[0] = eraserScaleValues[0];
                    layerScale[1] = eraserScaleValues[1];
                } else {
                    layer = this.layerFilter;
                    layer.eraserTexture = -1;
                    layer.eraserTextureCoords = eraserCoords;
                    float[] layerCenter = layer.eraserCenter;
                    layerCenter[0] = eraserCenterValues[0];
                    layerCenter[1] = eraserCenterValues[1];
                    float[] layerScale = layer.eraserScale;
                    layerScale[0] = eraserScaleValues[0];
                    layerScale[1] = eraserScaleValues[1];
                }
                BitmapInfo drawing = this.drawingInfo;
                float[] drawingScaleValues = this.drawingScale;
                float[] drawingCenterValues = this.drawingCenter;
                FloatBuffer drawingCoords = this.drawingTextureCoords;
                int drawingIndex;
                // Same rule for the drawing layer, whose range ends at SCALE.
                if (drawing != null && drawingTexture != -1 && (drawingIndex = displayedIndex) >= startDrawingIdx
                        && drawingIndex <= SCALE) {
                    RectF rect = drawingRect;
                    computeOverlayCoords(drawing, rect, drawingBounds, drawingMatrix, this.drawingScale,
                            this.drawingCenter);
                    float left = rect.left;
                    float top = rect.top;
                    float bottom = rect.bottom;
                    float right = rect.right;
                    ((Buffer) drawingCoords.put(new float[]{left, top, left, bottom, right, top, right, bottom}))
                            .position(0);
                    this.layerFilter.setDrawing(drawingTexture, drawingCoords, drawingCenterValues, drawingScaleValues);
                } else {
                    // layer holds layerFilter from either eraser branch, so this is the same
                    // filter.
                    layer.setDrawing(-1, drawingCoords, drawingCenterValues, drawingScaleValues);
                }
                BitmapInfo shape = this.VisibleOrGone;
                FloatBuffer shapeCoords = this.shapeTextureCoords;
                // The shape layer has no frame range; it is used on every frame once its info and
                // texture exist.
                if (shape != null && shapeTexture != -1) {
                    int compare = Float.compare(this.transitionProgress, 1.0F);
                    ScaleType type = this.scaleType;
                    if (compare < 0) {
                        computeShapeRect(type == fitCenter ? cropCenter : fitCenter, from);
                        computeShapeRect(this.scaleType, to);
                        Utils.interpolate(this.transitionProgress, from, to, result);
                    } else {
                        computeShapeRect(type, result);
                    }
                    float shapeLeft = result[0];
                    float width = this.shapeWidth;
                    float shapeTop = result[1];
                    float height = this.shapeHeight;
                    // Shape pixels become 0..1: the earlier example 0, 200, 800, 600 in an 800×800
                    // area gives 0, 0.25, 1, 0.75.
                    float shapeRight = result[2] / width;
                    float shapeBottom = result[3] / height;
                    RectF rect = shapeSource;
                    rect.set(shapeLeft / width, shapeTop / height, shapeRight, shapeBottom);
                    float left = rect.left;
                    float top = rect.top;
                    float bottom = rect.bottom;
                    float right = rect.right;
                    ((Buffer) shapeCoords.put(new float[]{left, top, left, bottom, right, top, right, bottom}))
                            .position(0);
                    LayerFilter filter = this.layerFilter;
                    filter.shapeTexture = shapeTexture;
                    filter.shapeTextureCoords = shapeCoords;
                } else {
                    LayerFilter filter = this.layerFilter;
                    filter.shapeTexture = -1;
                    filter.shapeTextureCoords = shapeCoords;
                }
                int texture = this.mainTexture;
                // Runs the frame through the effect group at a square viewport of squareSize, then
                // restores the surface viewport.
                if (needsEffectPass()) {
                    int size = squareSize;
                    GLES20.glViewport(0, 0, size, size);
                    FilterGroup effects = this.effectFilters;
                    // A zero sampled size, before any layout, falls back to the square size.
                    float inputWidth = Float.compare(effectWidth, 0.0F) == 0 ? squareSize : effectWidth;
                    float inputHeight = Float.compare(effectHeight, 0.0F) == 0 ? squareSize : effectHeight;
                    for (GLFilter filter : effects.filters) {
                        filter.inputWidth = inputWidth;
                        filter.inputHeight = inputHeight;
                    }
                    Iterator iterator = this.effectFilters.filters.iterator();
                    while (iterator.hasNext()) {
                        ((GLFilter) iterator.next()).setTransformMatrix(matrixValues);
                    }
                    FilterGroup group = this.effectFilters;
                    int shownFrame = displayedIndex;
                    int effectStart = mPierceStatus;
                    int effectEnd = endEffectIdx;
                    // Effect range 3..9 with frame 5 shown gives offset 2 and range 6.
                    group.frameOffset = shownFrame - effectStart;
                    group.frameRange = effectEnd - effectStart;
                    boolean skipEffect = effectType == EffectType.NO_EFFECT || shownFrame < effectStart
                            || shownFrame > effectEnd;
                    // The group runs whether or not the effect is skipped; skipEffect is passed to
                    // it and its returned texture replaces the main one for drawing.
                    texture = group.render(this.mainTexture, textureCoords, skipEffect);
                    GLES20.glViewport(0, 0, screenWidth, screenHeight);
                }
                // True when the effect group returned its own texture; it also picks the effect
                // output coordinates for the layer draw.
                boolean processed = texture != this.mainTexture;
                BackgroundType type = this.backgroundType;
                BackgroundType transparent = BackgroundType.TRANSPARENT;
                BackgroundType blurExternal = BackgroundType.BLUR_EXTERNAL;
                BackgroundType blur = BackgroundType.BLUR;
                int backgroundTexture;
                // 0: transparent, 1: textured background, 2: blurred image, -1: color only
                int mode;
                if (type == transparent) {
                    backgroundTexture = texture;
                    mode = 0;
                } else if (type == blur) {
                    backgroundTexture = texture;
                    mode = 2;
                } else if (type == blurExternal) {
                    backgroundTexture = blurBackgroundTexture;
                    mode = 1;
                } else if (type.order < 12) {
                    backgroundTexture = texture;
                    mode = -1;
                } else {
                    backgroundTexture = patternTexture;
                    mode = 1;
                }
                RectF rect = backgroundRect;
                RectF texRect = backgroundTexRect;
                Matrix matrix = backgroundMatrix;
                FloatBuffer backgroundCoords = this.backgroundTextureCoords;
                float[] bounds = this.normalizedBounds;
                // Texture coordinates are only prepared for textured modes, and only once the
                // background has a positive size.
                if (mode > 0 && !(bounds[2] <= 0.0F) && !(bounds[3] <= 0.0F)) {
                    BitmapInfo source;
                    if (type == blur) {
                        source = this.currentInfo;
                    } else if (type == blurExternal) {
                        source = blurBackgroundInfo;
                    } else if (type.order >= 12) {
                        source = patternBackgroundInfo;
                    } else {
                        source = null;
                    }
                    // A missing source, such as a pattern cleared by changeBackground, falls back
                    // to the current frame.
                    if (source == null) {
                        source = this.currentInfo;
                    }
                    if (source != null) {
                        float sourceWidth;
                        float sourceHeight;
                        // When the frame went through the effect pass, the whole display-size rect
                        // of the effect output is sampled; otherwise the source's crop scaled to
                        // its original size.
                        if (processed && source == this.currentInfo) {
                            sourceWidth = source.getDisplayWidth();
                            sourceHeight = source.getDisplayHeight();
                            texRect.set(0.0F, 0.0F, sourceWidth, sourceHeight);
                        } else {
                            RectF crop = source.getCropRect();
                            sourceWidth = source.getOriginalWidth();
                            sourceHeight = source.getOriginalHeight();
                            texRect.set(crop.left * sourceWidth, crop.top * sourceHeight, crop.right * sourceWidth,
                                    crop.bottom * sourceHeight);
                        }
                        matrix.reset();
                        // Blurred frame: the blur square is fitted centred into the source region.
                        // For a full 1000×800 source and blurSize 646 that is an 800×800 square at
                        // left 100, giving texture coordinates 0.1..0.9 across and 0..1 down.
                        if (mode == 2) {
                            Matrix.ScaleToFit fit = Matrix.ScaleToFit.CENTER;
                            RectF square = squareRect;
                            matrix.setRectToRect(square, texRect, fit);
                            matrix.mapRect(rect, square);
                            texRect.inset(rect.width() * 0.05F, rect.height() * 0.05F);
                            // The fitted square's size in source pixels, 800 in the example,
                            // becomes the blur filters' input size.
                            blurWidth = (int) rect.width();
                            blurHeight = (int) rect.height();
                        } else {
                            // Other textured modes fit the background's pixel size centred into
                            // the source region, so a pattern or external image is cropped to the
                            // background's shape instead of stretched.
                            rect.set(0.0F, 0.0F, backgroundWidth, this.backgroundHeight);
                            matrix.setRectToRect(rect, texRect, Matrix.ScaleToFit.CENTER);
                            matrix.mapRect(rect);
                        }
                        texRect.set(rect.left / sourceWidth, rect.top / sourceHeight, rect.right / sourceWidth,
                                rect.bottom / sourceHeight);
                        float left = texRect.left;
                        float top = texRect.top;
                        float bottom = texRect.bottom;
                        float right = texRect.right;
                        ((Buffer) backgroundCoords.put(new float[]{left, top, left, bottom, right, top, right, bottom}))
                                .position(0);
                    }
                }
                // The background filter gets the normalized bounds, both colours, the type's style
                // and the mode on every draw, transparent included.
                backgroundFilter.setValues(bounds);
                backgroundFilter.setColors(getFirstComponent, startColor, this.backgroundType.style, mode);
                // The blur group renders the sampled square at a blurSize square viewport; its
                // output then replaces the background texture.
                if (mode == 2 && !(bounds[2] <= 0.0F) && !(bounds[3] <= 0.0F)) {
                    int size = Utils.blurSize;
                    GLES20.glViewport(0, 0, size, size);
                    FilterGroup blurGroup = this.blurFilters;
                    float inputWidth = blurWidth;
                    float inputHeight = blurHeight;
                    for (GLFilter filter : blurGroup.filters) {
                        filter.inputWidth = inputWidth;
                        filter.inputHeight = inputHeight;
                    }
                    backgroundTexture = this.blurFilters.render(backgroundTexture, backgroundCoords, false);
                    GLES20.glViewport(0, 0, screenWidth, screenHeight);
                    // The background size is fitted into the blurred square: 960×1080 with
                    // blurSize 646 scales by about 0.598 to 574.2×646, giving coordinates about
                    // 0.0556..0.9444 across and 0..1 down.
                    float blurSize = Utils.blurSize;
                    texRect.set(0.0F, 0.0F, blurSize, blurSize);
                    rect.set(0.0F, 0.0F, backgroundWidth, this.backgroundHeight);
                    matrix.reset();
                    matrix.setRectToRect(rect, texRect, Matrix.ScaleToFit.CENTER);
                    matrix.mapRect(rect);
                    float rectLeft = rect.left;
                    float currentBlurSize = Utils.blurSize;
                    texRect.set(rectLeft / currentBlurSize, rect.top / currentBlurSize, rect.right / currentBlurSize,
                            rect.bottom / currentBlurSize);
                    float left = texRect.left;
                    float top = texRect.top;
                    float bottom = texRect.bottom;
                    float right = texRect.right;
                    ((Buffer) backgroundCoords.put(new float[]{left, top, left, bottom, right, top, right, bottom}))
                            .position(0);
                }
                // The whole surface is cleared to clearGray before the background is drawn.
                float gray = this.clearGray;
                GLES20.glClearColor(gray, gray, gray, 1.0F);
                GLES20.glClear(16640);
                backgroundFilter.draw(backgroundTexture, backgroundCoords, backgroundVertexCoords);
                // Radius and roundness are set on every draw, even when the factors above turned
                // corners off.
                corner[0] = cornerRadius;
                corner[3] = this.currentInfo.getRoundness();
                this.layerFilter.setValues(corner);
                // Overlays turn with the frame.
                this.layerFilter.rotation = this.currentInfo.getRotation();
                // After an effect pass the effect group's output coordinates are used instead of
                // the frame's.
                this.layerFilter.draw(texture, processed ? this.effectFilters.outputTextureCoords : textureCoords,
                        vertexCoords);
                if (frameInfo != null) {
                    int frameId = this.frameTexture;
                    if (frameId != -1) {
                        int shown = displayedIndex;
                        // The overlay frame is drawn only for shown frames in its inclusive range.
                        if (shown >= startFrameIdx && shown <= endFrameIdx) {
                            frameFilter.draw(frameId, this.frameTextureCoords, frameVertexCoords);
                        }
                    }
                }
                // One-shot: after the first full draw, playback stops, the listener is told (on
                // this thread) and cleared.
                if (this.shapeEraser != null) {
                    stopPlaying();
                    String firstFrameTag = Utils.TAG;
                    OnDrawFirstFrameListener listener = this.shapeEraser;
                    listener.onReady();
                    this.shapeEraser = null;
                }
            }
        }
    }

    /**
     * The event is queued before super.onPause pauses the GL thread; release queues the same
     * event.
     */
    @Override
    public final void onPause() {
        queueEvent(new RenderEvent(this, (byte) 0));
        super.onPause();
    }

    /**
     * Stores the surface size, applies the aspect ratio without animation, sizes the blur target,
     * and, when a frame can be drawn, measures all bounds and reuploads every layer texture. It
     * then updates the filter output sizes, asks for a render and notifies the size listener.
     */
    @Override
    public final void onSurfaceChanged(GL10 gl, int width, int height) {
        screenWidth = width;
        screenHeight = height;
        // The effect pass renders into a square of this side.
        squareSize = Math.min(width, height);
        GLES20.glViewport(0, 0, screenWidth, screenHeight);
        // A null ratio is fine: the argument is only read when animating.
        applyAspectRatio(null, false);
        // The cast keeps this from being integer division.
        surfaceRatio = (float) width / height;
        int pixels = width * height;
        // blurSize is recomputed only when the surface has fewer pixels than blurPixelLimit, which
        // then drops to the new size squared, so a later surface must be smaller still to change
        // it again.
        if (pixels < Utils.blurPixelLimit) {
            // Even-sized blur target, slightly smaller than half of the surface
            int size = (int) ((int) Math.sqrt(pixels) * 0.5 * 0.8999999761581421) & ~1;
            // For 1080×1920 below the limit: the square root of 2073600 is 1440, halved and times
            // about 0.9 gives 647.99…, the cast gives 647, clearing the low bit gives 646, and the
            // limit becomes 417316.
            Utils.blurSize = size;
            Utils.blurPixelLimit = size * size;
        }
        boolean paused = this.forcePaused;
        boolean shouldRender = true;
        boolean reloaded;
        // Reload only when drawing is allowed, not force paused, and the last shown position maps
        // to a frame.
        if (!paused && allowDraw && !isIndexInvalid(mobileBtsPackageFromUrl)) {
            int index = sortOptionItemThree = mobileBtsPackageFromUrl;
            if (currentInfo == null) {
                // The layout helpers read currentInfo, so it is filled before the first draw has
                // set it.
                currentInfo = frames.get(BLUR.get(index));
            }
            updateBounds(true, true, true, true);
            // onSurfaceCreated reset the texture names, so each loader generates and fills a new
            // one; each does nothing while its info is null.
            loadFrameTexture();
            loadDrawingTexture();
            loadEraserTexture();
            loadBlurBackgroundTexture();
            loadPatternTexture();
            loadShapeTexture();
            reloaded = true;
        } else {
            reloaded = false;
        }
        if (!this.forcePaused) {
            if (hasEffectFilters()) {
                GLFilter adjust = this.effectFilters.getFirstFilter();
                int[] values = this.autoPlay;
                adjust.setAdjustments(values[0], values[1], values[2], values[3], values[4], values[5]);
                FilterGroup effects = this.effectFilters;
                int size = squareSize;
                // The effect group renders at squareSize, matching the viewport onDrawFrame sets
                // for it.
                effects.setSize(size, size);
            }
            GLFilter layer = this.layerFilter;
            if (layer != null) {
                int layerWidth = screenWidth;
                int layerHeight = screenHeight;
                layer.outputWidth = layerWidth;
                layer.outputHeight = layerHeight;
            }
            GLFilter background = this.backgroundFilter;
            if (background != null) {
                background.setOutputSize(screenWidth, screenHeight);
            }
            FilterGroup blur = this.blurFilters;
            if (blur != null) {
                int size = Utils.blurSize;
                blur.setSize(size, size);
            }
        } else {
            // While force paused, a render is asked for only if textures were reloaded, and
            // requestRender itself sends nothing while forcePaused is set.
            shouldRender = reloaded;
        }
        if (shouldRender) {
            requestRender();
        }
        // Called on every surface change; notifySizeChanged posts to the UI thread.
        notifySizeChanged();
    }

    /**
     * Runs when a GL context is created: sets the clear colour and blending, builds new filter
     * objects for the effect group, blur group, overlay frame, layers and background, and resets
     * every texture name to -1.
     */
    @Override
    public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
        float gray = this.clearGray;
        GLES20.glClearColor(gray, gray, gray, 1.0F);
        GLES20.glEnable(3042);
        GLES20.glBlendFunc(1, 771);
        Context context = getContext();
        EffectType effect = this.effectType;
        // Colour adjustment first, then the current effect; hasEffectFilters and
        // getColorsAdjustmentValues depend on exactly this two-filter shape.
        FilterGroup effects = new FilterGroup();
        effects.addFilter(FilterFactory.create(context, EffectType.COLORS_ADJUSTMENT));
        effects.addFilter(FilterFactory.create(context, effect));
        effectFilters = effects;
        Context blurContext = getContext();
        FilterGroup blur = new FilterGroup();
        EffectType vertical = EffectType.BLUR_V;
        // Vertical, horizontal, vertical, horizontal: four passes.
        blur.addFilter(FilterFactory.create(blurContext, vertical));
        EffectType horizontal = EffectType.BLUR_H;
        blur.addFilter(FilterFactory.create(blurContext, horizontal));
        blur.addFilter(FilterFactory.create(blurContext, vertical));
        blur.addFilter(FilterFactory.create(blurContext, horizontal));
        blurFilters = blur;
        frameFilter = FilterFactory.create(getContext(), EffectType.NO_EFFECT);
        layerFilter = new LayerFilter(getContext());
        backgroundFilter = FilterFactory.create(getContext(), EffectType.BG_COLOR);
        // Every texture field goes back to -1, so the loaders and onDrawFrame generate new names.
        deleteTextures();
    }

    /**
     * Same load pattern as loadBlurBackgroundTexture, for the drawing layer.
     */
    public final void loadDrawingTexture() {
        if (drawingInfo != null) {
            int texture = this.drawingTexture;
            if (texture == -1) {
                int generated = genTexture();
                this.drawingTexture = generated;
                if (generated == -1) {
                    return;
                }
                GLES20.glBindTexture(3553, generated);
                GLHelper.setupTexture();
            } else {
                GLES20.glBindTexture(3553, texture);
            }
            String path = drawingInfo.getPath();
            Compression.loadTexture(drawingInfo.getWidth(), path, drawingInfo.getHeight());
            GLES20.glBindTexture(3553, 0);
        }
    }

    /**
     * Same load pattern, for the eraser layer.
     */
    public final void loadEraserTexture() {
        if (eraserInfo != null) {
            int texture = this.eraserTexture;
            if (texture == -1) {
                int generated = genTexture();
                this.eraserTexture = generated;
                if (generated == -1) {
                    return;
                }
                GLES20.glBindTexture(3553, generated);
                GLHelper.setupTexture();
            } else {
                GLES20.glBindTexture(3553, texture);
            }
            String path = eraserInfo.getPath();
            Compression.loadTexture(eraserInfo.getWidth(), path, eraserInfo.getHeight());
            GLES20.glBindTexture(3553, 0);
        }
    }

    /**
     * Same pattern, but the bitmap is uploaded straight from frameInfo with GLUtils.texImage2D.
     */
    public final void loadFrameTexture() {
        if (frameInfo != null) {
            int texture = this.frameTexture;
            if (texture == -1) {
                int generated = genTexture();
                this.frameTexture = generated;
                if (generated == -1) {
                    return;
                }
                GLES20.glBindTexture(3553, generated);
                GLHelper.setupTexture();
            } else {
                GLES20.glBindTexture(3553, texture);
            }
            GLUtils.texImage2D(3553, 0, frameInfo, 0);
            GLES20.glBindTexture(3553, 0);
        }
    }

    /**
     * allowDraw is set even while force paused, so drawing resumes on the first render after the
     * pause is lifted.
     */
    @Override
    public final void requestRender() {
        allowDraw = true;
        if (forcePaused) {
            return;
        }
        super.requestRender();
    }

    /**
     * Same load pattern, for the pattern background.
     */
    public final void loadPatternTexture() {
        if (patternBackgroundInfo != null) {
            int texture = this.patternTexture;
            if (texture == -1) {
                int generated = genTexture();
                this.patternTexture = generated;
                if (generated == -1) {
                    return;
                }
                GLES20.glBindTexture(3553, generated);
                GLHelper.setupTexture();
            } else {
                GLES20.glBindTexture(3553, texture);
            }
            String path = patternBackgroundInfo.getPath();
            Compression.loadTexture(patternBackgroundInfo.getWidth(), path, patternBackgroundInfo.getHeight());
            GLES20.glBindTexture(3553, 0);
        }
    }

    /**
     * Stores the caller's list by reference; bounds and the play order are not updated here.
     */
    public void setAdapter(ArrayList<BitmapInfo> frames) {
        this.frames = frames;
    }

    public void setAllowDraw(boolean allowEnabled) {
        this.allowDraw = allowEnabled;
    }

    public void setAspectRatio(AspectRatio ratio) {
        // Compared by id, not by constant; an equal id queues nothing.
        if (this.aspectRatio.id == ratio.id) {
            return;
        }
        queueEvent(new ValueEvent(this, ratio, (byte) 18));
    }

    /**
     * The old info is recycled and any pattern info cleared on the calling thread before the event
     * is queued.
     */
    public void setBlurBackgroundBitmapInfo(BitmapInfo bitmapInfo) {
        BitmapInfo old = blurBackgroundInfo;
        if (old != null) {
            old.recycle();
        }
        BitmapInfo pattern = patternBackgroundInfo;
        if (pattern != null) {
            pattern.clear();
            patternBackgroundInfo = null;
        }
        blurBackgroundInfo = bitmapInfo;
        queueEvent(new RenderEvent(this, (byte) 3));
    }

    /**
     * Each slider setter skips an equal value, stores the new one at once so its getter and the
     * real-value getters see it, and queues a GL event.
     */
    public void setBrightnessValue(int brightnessValue) {
        if (autoPlay[0] == brightnessValue) {
            return;
        }
        autoPlay[0] = brightnessValue;
        queueEvent(new RenderEvent(this, (byte) 14));
    }

    public void setContrastValue(int contrastValue) {
        if (autoPlay[1] == contrastValue) {
            return;
        }
        autoPlay[1] = contrastValue;
        queueEvent(new RenderEvent(this, (byte) 13));
    }

    /**
     * Only queued; unlike showIndex, nothing changes on the calling thread.
     */
    public void setCurrentIndex(int i) {
        queueEvent(new IndexEvent(this, i, (byte) 2));
    }

    public void setDirection(Direction direction) {
        if (this.direction == direction) {
            return;
        }
        // Stored at once so getDirection answers before the GL thread has rebuilt the order.
        this.direction = direction;
        queueEvent(new ValueEvent(this, direction, (byte) 19));
    }

    /**
     * The previous info is recycled, the listener learns whether the drawing was removed, and a GL
     * event is queued.
     */
    public void setDrawingBitmap(BitmapInfo bitmap) {
        BitmapInfo old = this.drawingInfo;
        if (old != null) {
            old.recycle();
        }
        this.drawingInfo = bitmap;
        if (this.copy != null) {
            final boolean remove = (bitmap == null);
            this.copy.onDrawingBitmapInfoUpdated(remove);
        }
        queueEvent(new RenderEvent(this, (byte) 5));
    }

    public void setEffect(EffectType effect) {
        if (this.effectType == effect) {
            return;
        }
        // Stored at once so getEffectFilterType answers before the GL thread swaps the filter.
        this.effectType = effect;
        // The listener learns whether the effect is now none.
        if (frameTouchListener != null) {
            final boolean equals = effect == EffectType.NO_EFFECT;
            frameTouchListener.onEffectUpdated(equals);
        }
        queueEvent(new ValueEvent(this, effect, (byte) 20));
    }

    public void setEndColor(int color) {
        if (startColor == color) {
            return;
        }
        // Queued only when the background type's order is above 4, while setStartColor needs at
        // least 4; neither writes a colour field here, only the event carries it.
        if (backgroundType.order > 4) {
            queueEvent(new IndexEvent(this, color, (byte) 0));
        }
    }

    public void setEndDrawingIdx(int index) {
        this.SCALE = index;
    }

    public void setEndEffectIdx(int i) {
        endEffectIdx = i;
    }

    public void setEndEraserIdx(int i) {
        endEraserIdx = i;
    }

    public void setEndFrameIdx(int i) {
        endFrameIdx = i;
    }

    /**
     * The previous info is recycled, the listener learns whether the eraser bitmap was removed,
     * and a GL event is queued.
     */
    public void setEraserBitmap(BitmapInfo bitmapInfo) {
        BitmapInfo old = eraserInfo;
        if (old != null) {
            old.recycle();
        }
        eraserInfo = bitmapInfo;
        if (secondFrameSize != null) {
            final boolean remove = (bitmapInfo == null);
            secondFrameSize.onEraserBitmapInfoUpdated(remove);
        }
        queueEvent(new RenderEvent(this, (byte) 15));
    }

    public void setExposureValue(int exposureValue) {
        if (autoPlay[2] == exposureValue) {
            return;
        }
        autoPlay[2] = exposureValue;
        queueEvent(new RenderEvent(this, (byte) 1));
    }

    /**
     * Only the flag; nothing is redrawn or queued.
     */
    public void setForcePause(boolean forcePauseEnabled) {
        this.forcePaused = forcePauseEnabled;
    }

    public void setHueValue(int hueValue) {
        if (autoPlay[3] == hueValue) {
            return;
        }
        autoPlay[3] = hueValue;
        queueEvent(new RenderEvent(this, (byte) 12));
    }

    public void setOnBoundChangedListener(OnBoundChangedListener boundChangedListener) {
        this.sticker = boundChangedListener;
    }

    public void setOnDrawFirstFrame(OnDrawFirstFrameListener drawFirstFrameListener) {
        this.shapeEraser = drawFirstFrameListener;
    }

    public void setOnDrawingBitmapInfoUpdated(OnDrawingBitmapInfoUpdatedListener drawingBitmapListener) {
        this.copy = drawingBitmapListener;
    }

    public void setOnEffectUpdated(OnEffectUpdatedListener effectUpdateListener) {
        this.frameTouchListener = effectUpdateListener;
    }

    public void setOnEraserBitmapInfoUpdated(OnEraserBitmapInfoUpdatedListener eraserBitmapListener) {
        this.secondFrameSize = eraserBitmapListener;
    }

    public void setOnFrameBitmapInfoUpdated(OnFrameBitmapInfoUpdatedListener frameBitmapListener) {
        this.strokeArray = frameBitmapListener;
    }

    public void setOnFrameUpdateListener(OnFrameUpdateListener frameUpdateListener) {
        this.frameArray = frameUpdateListener;
    }

    public void setSaturationValue(int saturationValue) {
        if (autoPlay[4] == saturationValue) {
            return;
        }
        autoPlay[4] = saturationValue;
        queueEvent(new RenderEvent(this, (byte) 4));
    }

    public void setScaleType(ScaleType type) {
        if (this.scaleType == type) {
            return;
        }
        // The margin at call time travels with the event.
        int margin = PanelAnimationDelay;
        queueEvent(new ScaleTypeEvent(this, type, margin, (byte) 1));
    }

    /**
     * The previous shape info is cleared before being replaced.
     */
    public void setShapeInfo(BitmapInfo bitmapInfo) {
        if (this.VisibleOrGone != null) {
            this.VisibleOrGone.clear();
        }
        this.VisibleOrGone = bitmapInfo;
        queueEvent(new RenderEvent(this, (byte) 16));
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void setStartColor(int color) {
        if (getFirstComponent == color) {
            return;
        }
        if (backgroundType.order >= 4) {
            queueEvent(new IndexEvent(this, color, (byte) 1));
        }
    }

    public void setStartDrawingIdx(int index) {
        this.startDrawingIdx = index;
    }

    public void setStartEffectIdx(int i) {
        mPierceStatus = i;
    }

    public void setStartEraserIdx(int i) {
        startEraserIdx = i;
    }

    public void setStartFrameIdx(int i) {
        startFrameIdx = i;
    }

    public void setWhiteBalanceValue(int whiteBalanceValue) {
        if (autoPlay[5] == whiteBalanceValue) {
            return;
        }
        autoPlay[5] = whiteBalanceValue;
        queueEvent(new RenderEvent(this, (byte) 8));
    }

    public final void loadShapeTexture() {
        if (VisibleOrGone != null) {
            int texture = this.shapeTexture;
            if (texture == -1) {
                int generated = genTexture();
                this.shapeTexture = generated;
                if (generated == -1) {
                    return;
                }
                GLES20.glBindTexture(3553, generated);
                GLHelper.setupTexture();
            } else {
                GLES20.glBindTexture(3553, texture);
            }
            String path = VisibleOrGone.getPath();
            Compression.loadTexture(VisibleOrGone.getWidth(), path, VisibleOrGone.getHeight());
            GLES20.glBindTexture(3553, 0);
        }
    }

    // True when the frame has to go through the effect filters before being drawn
    public final boolean needsEffectPass() {
        if (effectType == EffectType.NO_EFFECT) {
            int[] values = this.autoPlay;
            // Neutral slider values; with no effect, no rotation and no flip the frame is drawn
            // straight from the main texture.
            if (values[0] == 50 && values[1] == 50 && values[2] == 50 && values[3] == 0 && values[4] == 50
                    && values[5] == 50) {
                // currentInfo is read without a null check.
                BitmapInfo info = this.currentInfo;
                if (!info.hasRotation() && !info.isFlipped()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The next position goes back to the last drawn one, so a later draw shows that frame again,
     * and any pending playback message is removed.
     */
    public final void stopPlaying() {
        playing = false;
        sortOptionItemThree = mobileBtsPackageFromUrl;
        Handler frameHandler = this.handler;
        if (frameHandler.hasMessages(264)) {
            frameHandler.removeMessages(264);
        }
    }

    /**
     * Does not draw; only the delayed message is sent after speed milliseconds, and a second call
     * queues a second message.
     */
    public final void startPlaying() {
        playing = true;
        long delay = speed;
        handler.sendEmptyMessageDelayed(264, delay);
    }

    /**
     * Collects every live texture name at the front of the array, resets each field to -1, and
     * deletes only that many: with only main and shape set, the array starts with those two and
     * count is 2.
     */
    public final void deleteTextures() {
        int[] textures = new int[7];
        textures[0] = -1;
        // count starts at 1 for the main texture and drops to 0 when there is none.
        int count = 1;
        textures[1] = -1;
        textures[2] = -1;
        textures[3] = -1;
        textures[4] = -1;
        textures[5] = -1;
        textures[6] = -1;
        int main = this.mainTexture;
        if (main != -1) {
            textures[0] = main;
            this.mainTexture = -1;
        } else {
            count = 0;
        }
        int frame = this.frameTexture;
        if (frame != -1) {
            textures[count] = frame;
            count++;
            this.frameTexture = -1;
        }
        int drawing = this.drawingTexture;
        if (drawing != -1) {
            textures[count] = drawing;
            count++;
            this.drawingTexture = -1;
        }
        int eraser = this.eraserTexture;
        if (eraser != -1) {
            textures[count] = eraser;
            count++;
            this.eraserTexture = -1;
        }
        int blurBackground = this.blurBackgroundTexture;
        if (blurBackground != -1) {
            textures[count] = blurBackground;
            count++;
            this.blurBackgroundTexture = -1;
        }
        int pattern = this.patternTexture;
        if (pattern != -1) {
            textures[count] = pattern;
            count++;
            this.patternTexture = -1;
        }
        int shape = this.shapeTexture;
        if (shape != -1) {
            textures[count] = shape;
            count++;
            this.shapeTexture = -1;
        }
        if (count > 0) {
            GLES20.glDeleteTextures(count, textures, 0);
        }
    }

    /**
     * Repeats the last shown position on the next draw.
     */
    public final void resetAndRender() {
        sortOptionItemThree = mobileBtsPackageFromUrl;
        requestRender();
    }

    /**
     * The GL event is only queued; both positions change at once on the calling thread.
     */
    public final void reset(boolean fromStart) {
        queueEvent(new RenderEvent(this, (byte) 11));
        sortOptionItemThree = fromStart ? 0 : mobileBtsPackageFromUrl;
        // The last-shown position follows, so getCurrentIndex and later redraws agree with it.
        mobileBtsPackageFromUrl = sortOptionItemThree;
    }

    // Members under the names the editor calls.

    public int getDuration() {
        return getSpeed();
    }

    public void setDuration(int duration) {
        setSpeed(duration);
    }

    public void startPlayback() {
        startPlaying();
    }

    public void stopPlayback() {
        stopPlaying();
    }

    public boolean isPlaying() {
        return playing;
    }

    public int getStartDrawingId() {
        return getStartDrawingIdx();
    }

    public void setStartDrawingId(int index) {
        setStartDrawingIdx(index);
    }

    public int getEndDrawingId() {
        return getEndDrawingIdx();
    }

    public void setEndDrawingId(int index) {
        setEndDrawingIdx(index);
    }

    public int getStartRemoveBgId() {
        return getStartEraserIdx();
    }

    public void setStartRemoveBgId(int index) {
        setStartEraserIdx(index);
    }

    public int getEndRemoveBgId() {
        return getEndEraserIdx();
    }

    public void setEndRemoveBgId(int index) {
        setEndEraserIdx(index);
    }

    public BitmapInfo getRemoveBgBitmapInfo() {
        return getEraserBitmapInfo();
    }

    public void setRemoveBgBitmap(BitmapInfo bitmapInfo) {
        setEraserBitmap(bitmapInfo);
    }

    /**
     * The overlay frame is stretched over the image (the current frame type).
     */
    public void setFrameBitmap(Bitmap bitmap) {
        setFrame(bitmap, frameType);
    }

    public void setFilter(FilterFactory.FilterType type) {
        setEffect(EffectType.of(type));
    }

    public void setColorValue(int brightness, int contrast, int exposure, int hue, int saturation, int whiteBalance) {
        setColorAdjustments(brightness, contrast, exposure, hue, saturation, whiteBalance);
    }

    public void resetFilterValuesAsync() {
        // The neutral values that needsEffectPass treats as no adjustment.
        setColorAdjustments(50, 50, 50, 0, 50, 50);
    }

    public void setOnDrawFinishFirstFrame(OnReadyListener listener) {
        setOnDrawFirstFrame(listener);
    }

    public void setOnFrameUpdate(StickerView.OnFrameUpdateListener listener) {
        // Adapts the sticker view's listener through a method reference; null clears it.
        setOnFrameUpdateListener(listener == null ? null : listener::onFrame);
    }

    public void setOnSizeChange(SizeChangeListener listener) {
        this.sizeChangeListener = listener;
    }

    /**
     * Posts to the view's UI thread, so the listener never runs on the GL thread.
     */
    final void notifySizeChanged() {
        SizeChangeListener listener = this.sizeChangeListener;
        if (listener != null) {
            post(listener::onSizeChanged);
        }
    }

    public void requestRefreshAsync() {
        requestReset();
    }

    public void refreshAllAsync(boolean fromStart) {
        reset(fromStart);
    }

    /**
     * The GPUImage values of the six adjustments (what the export filters take), worked out from
     * the slider values, so they are right before the GL thread has run.
     */
    public float getBrightnessRealValue() {
        return ColorAdjustFilter.toRealValues(autoPlay)[0];
    }

    public float getContrastRealValue() {
        return ColorAdjustFilter.toRealValues(autoPlay)[1];
    }

    public float getExposureRealValue() {
        return ColorAdjustFilter.toRealValues(autoPlay)[2];
    }

    public float getHueRealValue() {
        return ColorAdjustFilter.toRealValues(autoPlay)[3];
    }

    public float getSaturationRealValue() {
        return ColorAdjustFilter.toRealValues(autoPlay)[4];
    }

    public float getWhiteBalanceRealValue() {
        return ColorAdjustFilter.toRealValues(autoPlay)[5];
    }

    /**
     * Stores only; the play order is not rebuilt until rebuildIndexes runs.
     */
    public void setStartIdx(int index) {
        startIdx = index;
    }

    public void setEndIdx(int index) {
        endIdx = index;
    }

    /**
     * The range is stored at once; the play order is rebuilt on the GL thread.
     */
    public void setIndexRangeAsync(int start, int end) {
        startIdx = start;
        endIdx = end;
        rebuildSequenceAsync();
    }

    /**
     * Rebuilds the play order from startIdx, endIdx and the direction, then redraws.
     */
    public void rebuildSequenceAsync() {
        // On the GL thread: forced rebuild, positions pulled back inside the new order, then a
        // redraw from the last shown position.
        queueEvent(() -> {
            rebuildIndexes(true);
            clampPositions();
            resetAndRender();
        });
    }

    /**
     * Positions past the end of the play order (after it shrank) go back to its start.
     */
    final void clampPositions() {
        // If the order shrinks from 6 to 4 entries, position 5 goes back to 0.
        if (sortOptionItemThree >= BLUR.size()) {
            sortOptionItemThree = 0;
        }
        if (mobileBtsPackageFromUrl >= BLUR.size()) {
            mobileBtsPackageFromUrl = 0;
        }
    }

    /**
     * Where the frames are drawn on the surface, in surface pixels. Before the surface exists the
     * view's own size stands in for it.
     */
    public RectF getDrawRect() {
        // Before onSurfaceChanged the view's own size is used without a margin. With a surface,
        // FIT_CENTER centres the frames' fitted size inside contentRect; other scale types return
        // contentRect.
        RectF area = screenWidth > 0 && screenHeight > 0 ? contentRect : new RectF(0.0F, 0.0F, getWidth(), getHeight());
        float[] bounds = scaleType == ScaleType.FIT_CENTER ? fitContentBounds(area)
                : new float[]{area.left, area.top, area.width(), area.height()};
        return new RectF(bounds[0], bounds[1], bounds[0] + bounds[2], bounds[1] + bounds[3]);
    }

    /**
     * Re-measures the bounds on the GL thread after the frames' crop or rotation changed; with
     * notify set the size listener is told.
     */
    public void refreshDrawRect(boolean notify) {
        // The listener is notified right away on the UI thread, not after this queued work has
        // run.
        queueEvent(() -> {
            updateBounds(true, true, true, true);
            resetAndRender();
        });
        if (notify) {
            notifySizeChanged();
        }
    }

    /**
     * Redraws the shown frame after the effect range changed.
     */
    public void refreshEffectRange() {
        resetAndRender();
    }

    /**
     * Redraws the shown frame after a layer range changed.
     */
    public void updatePreview() {
        resetAndRender();
    }

    /**
     * After frames were removed or moved: every range is clamped to the list, then the order,
     * bounds and textures are rebuilt.
     */
    public void reloadFrames() {
        // With five frames last is 4, so endIdx 7 becomes 4 and startIdx is held between 0 and it;
        // an empty or null list gives -1. Only the ends of the layer ranges are clamped.
        int last = frames == null ? -1 : frames.size() - 1;
        endIdx = Math.min(endIdx, last);
        startIdx = Math.max(0, Math.min(startIdx, endIdx));
        endEffectIdx = Math.min(endEffectIdx, last);
        endFrameIdx = Math.min(endFrameIdx, last);
        SCALE = Math.min(SCALE, last);
        endEraserIdx = Math.min(endEraserIdx, last);
        reset(false);
    }

    /**
     * Back to the plain frames: no effect, neutral colours, no drawing, remove-background or
     * overlay frame, every range over all frames, from the first frame.
     */
    public void resetAll() {
        setEffect(EffectType.NO_EFFECT);
        setColorAdjustments(50, 50, 50, 0, 50, 50);
        setDrawingBitmap(null);
        setEraserBitmap(null);
        setFrame(null, frameType);
        // Zero for a null or empty list, otherwise the last index.
        int last = frames == null ? 0 : Math.max(0, frames.size() - 1);
        startIdx = 0;
        endIdx = last;
        mPierceStatus = 0;
        endEffectIdx = last;
        startFrameIdx = 0;
        endFrameIdx = last;
        startDrawingIdx = 0;
        SCALE = last;
        startEraserIdx = 0;
        endEraserIdx = last;
        reset(true);
    }

    /**
     * Stops playback, drops the listeners and frees the GL objects on the GL thread.
     */
    public void release() {
        // Playback stops at once on the calling thread; GL cleanup is only queued.
        stopPlaying();
        shapeEraser = null;
        frameArray = null;
        sizeChangeListener = null;
        queueEvent(new RenderEvent(this, (byte) 0));
    }
}
