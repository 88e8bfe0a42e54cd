/*
 * Holds the export dialog's widgets and the editing state gathered when that dialog was built. On
 * a button press it passes all of it, with the dialog and the pressed button's index, to
 * ExportDialogs.save. It has no logic of its own; the fields only keep the values alive after the
 * method that created the listener returns.
 */
package com.media.zatashima.studio.controller;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import com.media.zatashima.studio.view.seekbar.control.DiscreteSeekBar;

import java.util.ArrayList;

public final class ExportDialogClickListener implements DialogInterface.OnClickListener {
    public final ExportDialogs controller;
    public final RadioGroup formatGroup;
    public final RadioGroup rotationGroup;
    public final DiscreteSeekBar qualitySeekBar;
    public final int widthValue;
    public final int heightValue;
    public final CheckBox keepAudioBox;
    public final ArrayList itemList;
    public final int startFrame;
    public final int endFrame;
    public final Bitmap previewBitmap;
    public final Bitmap thumbBitmap;
    public final Bitmap overlayBitmap;
    public final Bitmap maskBitmap;
    public final Point startPoint;
    public final Point endPoint;
    public final Point cropStartPoint;
    public final Point cropEndPoint;
    public final ArrayList pointList;
    public final float[] matrixValues;
    public final float scaleValue;
    public final int modeValue;
    public final boolean flagValue;

    /**
     * Widgets are stored as references, so the checked, selected or slider state that save sees is
     * the state at click time. The primitive values are fixed here. The Bitmap, Point, list and
     * array objects are stored as given and not copied, so later changes to them are visible to
     * save.
     */
    public ExportDialogClickListener(ExportDialogs controller,
                                     RadioGroup formatGroup,
                                     RadioGroup rotationGroup,
                                     DiscreteSeekBar qualitySeekBar,
                                     int widthValue,
                                     int heightValue,
                                     CheckBox keepAudioBox,
                                     ArrayList itemList,
                                     int startFrame,
                                     int endFrame,
                                     Bitmap previewBitmap,
                                     Bitmap thumbBitmap,
                                     Bitmap overlayBitmap,
                                     Bitmap maskBitmap,
                                     Point startPoint,
                                     Point endPoint,
                                     Point cropStartPoint,
                                     Point cropEndPoint,
                                     ArrayList pointList,
                                     float[] matrixValues,
                                     float scaleValue,
                                     int modeValue,
                                     boolean flagValue) {
        this.controller = controller;
        this.formatGroup = formatGroup;
        this.rotationGroup = rotationGroup;
        this.qualitySeekBar = qualitySeekBar;
        this.widthValue = widthValue;
        this.heightValue = heightValue;
        this.keepAudioBox = keepAudioBox;
        this.itemList = itemList;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
        this.previewBitmap = previewBitmap;
        this.thumbBitmap = thumbBitmap;
        this.overlayBitmap = overlayBitmap;
        this.maskBitmap = maskBitmap;
        this.startPoint = startPoint;
        this.endPoint = endPoint;
        this.cropStartPoint = cropStartPoint;
        this.cropEndPoint = cropEndPoint;
        this.pointList = pointList;
        this.matrixValues = matrixValues;
        this.scaleValue = scaleValue;
        this.modeValue = modeValue;
        this.flagValue = flagValue;
    }

    @Override
    public final void onClick(DialogInterface di, int i) {
        // Arguments go to save in the constructor's parameter order, then the dialog and the
        // button index. Several neighbours share a type (four Bitmaps, four Points, the int
        // pairs), so a reordering on either side would still compile but would hand save the wrong
        // values.
        controller.save(formatGroup,
                rotationGroup,
                qualitySeekBar,
                widthValue,
                heightValue,
                keepAudioBox,
                itemList,
                startFrame,
                endFrame,
                previewBitmap,
                thumbBitmap,
                overlayBitmap,
                maskBitmap,
                startPoint,
                endPoint,
                cropStartPoint,
                cropEndPoint,
                pointList,
                matrixValues,
                scaleValue,
                modeValue,
                flagValue,
                di,
                i);
    }
}
