/*
 * Wraps an ImageView so that scaling, panning and rotation go through a ZoomAttacher built in the
 * constructor and kept for the view's lifetime. The view itself stays on the MATRIX scale type,
 * and the requested scale type, zoom levels, listeners and rotation are stored on the attacher
 * instead. Changes that can alter how the image is laid out are followed by attacher.update(): a
 * new drawable, a new frame, a new scale type or toggling zoom. Image setters and setScaleType can
 * run from the superclass constructor before the attacher field is assigned, so both accept a null
 * attacher.
 */
package com.media.zatashima.studio.view.photoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;

import com.media.zatashima.studio.view.NonCrashImageView;

import unnamed.ErrorReporter;
import unnamed.MatrixChangeListener;
import unnamed.OutsidePhotoTapListener;
import unnamed.PhotoTapListener;
import unnamed.ScaleChangeListener;
import unnamed.ScaleChecks;
import unnamed.SingleFlingListener;
import unnamed.SwipeListener;
import unnamed.UiHelpers;
import unnamed.ViewDragListener;
import unnamed.ViewTapListener;
import unnamed.ZoomAttacher;
import unnamed.ZoomInterpolator;

/**
 * A zoomable ImageView. See {@link ZoomAttacher} for most of the details on how the zooming
 * is accomplished
 */
public class PhotoView extends NonCrashImageView {

    public final ZoomAttacher attacher;

    /**
     * Holds a scale type requested while the attacher was still null; the constructor applies it
     * and then clears it.
     */
    public ScaleType pendingScaleType;
    
    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attr) {
        super(context, attr, 0);
        attacher = new ZoomAttacher(this);

        // loads UiHelpers; the value itself is unused
        String tag = UiHelpers.TAG;
        // Zoom starts enabled, and zoom animations last 400 milliseconds unless
        // setZoomTransitionDuration changes that.
        attacher.zoomEnabled = true;
        attacher.update();
        attacher.interpolator = new ZoomInterpolator((byte) 1);
        attacher.zoomDuration = 400;
        // Calls the superclass directly because the override refuses MATRIX; with MATRIX the
        // ImageView applies its image matrix as given instead of fitting the drawable itself.
        super.setScaleType(ScaleType.MATRIX);
        // A scale type from the layout attributes may have been parked during the superclass
        // constructor; it is replayed through the override so that it reaches the attacher.
        ScaleType scaleType = pendingScaleType;
        if (scaleType != null) {
            setScaleType(scaleType);
            pendingScaleType = null;
        }
    }

    /**
     * Get the current {@link ZoomAttacher} for this view. Be wary of holding on to references
     * to this attacher, as it has a reference to this view, which, if a reference is held in the
     * wrong place, can cause memory leaks.
     *
     * @return the attacher.
     */
    public ZoomAttacher getAttacher() {
        return attacher;
    }

    @Override
    public ScaleType getScaleType() {
        // Reports the attacher's scale type, because the ImageView's own type is left at MATRIX.
        return attacher.scaleType;
    }

    @Override
    public Matrix getImageMatrix() {
        return attacher.imageMatrix;
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        // The listener is not passed to the superclass, so the View's built-in long-click handling
        // does not see it; the attacher holds it.
        attacher.onLongClickListener = l;
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Kept on the attacher for the same reason as the long-click listener.
        attacher.onClickListener = l;
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // While the superclass constructor runs, the attacher is still null, so the request is
        // parked for the constructor to replay.
        if (attacher == null) {
            pendingScaleType = scaleType;
        } else {
            // A null type is ignored, MATRIX is reported and refused, and repeating the current
            // type skips the update.
            if (scaleType != null) {
                if (scaleType == ScaleType.MATRIX) {
                    ErrorReporter.report("Matrix scale type is not supported");
                    return;
                }
                if (scaleType != attacher.scaleType) {
                    attacher.scaleType = scaleType;
                    attacher.update();
                }
            }
        }
    }
    
    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        update();
    }
    
    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        update();
    }
    
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        update();
    }
    
    public void setAllowParentInterceptOnEdge(boolean allow) {
        attacher.allowParentInterceptOnEdge = allow;
    }

    // the image setters can run from the super constructor, before the attacher exists
    private void update() {
        if (null != attacher) {
            attacher.update();
        }
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        update();
    }

    @Override
    public final boolean setFrame(int l, int t, int r, int b) {
        // The attacher is refreshed only when the frame really changed, so a layout pass with the
        // same bounds does no extra work.
        boolean changed = super.setFrame(l, t, r, b);
        if (changed) {
            attacher.update();
        }

        return changed;
    }

    public void setRotationTo(float rotationDegree) {
        // Replaces any earlier rotation. The modulo keeps the angle inside one turn, so 450
        // becomes 90 and -450 becomes -90.
        attacher.supplementaryMatrix.setRotate(rotationDegree % 360.0F);
        attacher.checkAndDisplayMatrix();
    }

    public void setRotationBy(float rotationDegree) {
        // Adds to the current rotation instead of replacing it.
        attacher.supplementaryMatrix.postRotate(rotationDegree % 360.0F);
        attacher.checkAndDisplayMatrix();
    }

    public void setZoomable(boolean zoomable) {
        attacher.zoomEnabled = zoomable;
        attacher.update();
    }

    /**
     * Maps the drawable's intrinsic bounds, for example 0,0,200,100, through the attacher's draw
     * matrix to their on-screen position. Returns null without a drawable. The result is the
     * attacher's shared displayRect object, so a later call overwrites the values a caller still
     * holds.
     */
    public RectF getDisplayRect() {
        attacher.checkMatrixBounds();
        Matrix matrix = attacher.getDrawMatrix();
        RectF displayRect = attacher.displayRect;
        Drawable drawable = attacher.imageView.getDrawable();
        if (drawable != null) {
            displayRect.set(0.0F, 0.0F, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            matrix.mapRect(displayRect);
            return displayRect;
        }
        return null;
    }


    public void setMinimumScale(float minimumScale) {
        // Passed to ScaleChecks.checkZoomLevels together with the current medium and maximum
        // before being stored; the medium and maximum setters check their own new value the same
        // way.
        ScaleChecks.checkZoomLevels(minimumScale, attacher.midScale, attacher.maxScale);
        attacher.minScale = minimumScale;
    }


    public void setMinCloseThreshold(float enableCloseScale) {
        // Stored without going through the zoom level check.
        attacher.minCloseThreshold = enableCloseScale;
    }
    public void setMediumScale(float mediumScale) {
        ScaleChecks.checkZoomLevels(attacher.minScale, mediumScale, attacher.maxScale);
        attacher.midScale = mediumScale;
    }


    public void setMaximumScale(float maximumScale) {
        ScaleChecks.checkZoomLevels(attacher.minScale, attacher.midScale, maximumScale);
        attacher.maxScale = maximumScale;
    }

    public float getMinimumScale() {
        return attacher.minScale;
    }

    public float getMinCloseThreshold() {
        return attacher.minCloseThreshold;
    }

    public float getMediumScale() {
        return attacher.midScale;
    }

    public float getMaximumScale() {
        return attacher.maxScale;
    }

    public float getScale() {
        return attacher.getScale();
    }


    public void setOnMatrixChangeListener(MatrixChangeListener listener) {
        // the attacher keeps no matrix change listener
    }


    public void setOnPhotoTapListener(PhotoTapListener listener) {
        // the attacher keeps no photo tap listener
    }


    public void setOnSingleFlingListener(SingleFlingListener listener) {
        // the attacher keeps no single fling listener
    }

    public void setOnSwipeListener(SwipeListener listener) {
        attacher.swipeListener = listener;
    }

    public void setOnViewTapListener(ViewTapListener listener) {
        attacher.viewTapListener = listener;
    }


    public void setOnViewDragListener(ViewDragListener listener) {
        // the attacher keeps no view drag listener
    }

    public void setOnScaleChangeListener(ScaleChangeListener listener) {
        attacher.scaleChangeListener = listener;
    }


    public void setOnOutsidePhotoTapListener(OutsidePhotoTapListener listener) {
        // the attacher keeps no outside photo tap listener
    }


    public void setScale(float scale) {
        attacher.setScale(scale);
    }



    /**
     * Replaces the 400 millisecond default set in the constructor.
     */
    public void setZoomTransitionDuration(int milliseconds) {
        attacher.zoomDuration = milliseconds;
    }

    public void setHorizontalSwipeEnabled(boolean active) {
        attacher.horizontalSwipeEnabled = active;
    }

    public void setVerticalSwipeEnabled(boolean active) {
        attacher.verticalSwipeEnabled = active;
    }

    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener onDoubleTapListener) {
        // Replaces whatever double-tap listener the attacher's gesture detector had.
        attacher.gestureDetector.setOnDoubleTapListener(onDoubleTapListener);
    }


}
