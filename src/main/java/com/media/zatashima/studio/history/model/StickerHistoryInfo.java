/*
 * Takes a snapshot of a Decoration as a Rush ORM object: scale and rotation values, flags, points,
 * seven matrices, a file path, frame indices and its TextInfo. The constructor fills each field
 * from one Decoration field.
 */
package com.media.zatashima.studio.history.model;

import android.graphics.Matrix;
import android.graphics.PointF;

import co.uk.rushorm.core.RushObject;

import com.media.zatashima.studio.decoration.Decoration;
import com.media.zatashima.studio.model.TextInfo;

public class StickerHistoryInfo extends RushObject {


    public float oldDist = 1;
    public float oldRotation = 0;
    public Matrix matrix = new Matrix();
    public Matrix transMatrix1 = new Matrix();
    public Matrix savedMatrix = new Matrix();
    public Matrix frameMatrix = new Matrix();
    public Matrix frameTransMatrix1 = new Matrix();
    public Matrix frameSavedMatrix = new Matrix();
    public Matrix mSavedMatrix = new Matrix();

    public PointF mid;
    public PointF oldMid;
    public float[] sp;
    public float[] fp;

    public String mPath;
    public boolean isFlip = false;
    public boolean isShowStick = true;
    public int mIdx = 0;
    public int mStart = 0;
    public int mEnd = 0;

    public boolean isHideFrame;
    public float minSacle;
    public TextInfo mTextInfo;

    /**
     * The two float arrays are cloned, so later changes to the decoration's arrays do not reach
     * the snapshot. mid, oldMid and mTextInfo, however, keep references to the decoration's own
     * objects. A null decoration, srcPoints or dstPoints throws NullPointerException.
     */
    public StickerHistoryInfo(Decoration decoration) {
        this.isHideFrame = decoration.selected;
        this.minSacle = decoration.alpha;
        this.mid = decoration.center;
        this.oldMid = decoration.pivot;
        this.sp = decoration.srcPoints.clone();
        this.fp = decoration.dstPoints.clone();
        this.oldDist = decoration.scale;
        this.oldRotation = decoration.rotation;

        // Matrix.set copies values into the matrices this object created, so the seven copies stay
        // independent of the decoration's matrices.
        this.matrix.set(decoration.transformMatrix);
        this.transMatrix1.set(decoration.inverseMatrix);
        this.savedMatrix.set(decoration.scaleMatrix);
        this.frameMatrix.set(decoration.translateMatrix);
        this.frameTransMatrix1.set(decoration.rotateMatrix);
        this.frameSavedMatrix.set(decoration.flipMatrix);
        this.mSavedMatrix.set(decoration.tempMatrix);
        this.mPath = decoration.filePath;
        this.isFlip = decoration.flipped;
        this.isShowStick = decoration.visible;
        this.mIdx = decoration.currentFrame;
        this.mStart = decoration.startFrame;
        this.mEnd = decoration.endFrame;
        this.mTextInfo = decoration.textInfo;

    }

}
