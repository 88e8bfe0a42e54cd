/*
 * Writes one HistoryInfo into ObjectBox by passing its fields to the native cursor in a fixed
 * series of collect calls. Property IDs are copied once from HistoryInfoEntityInfo into static
 * constants. put sends the four strings first, then one float and up to six ints per call, and the
 * final call returns the ID, which is written back into index. Factory lets the store create a
 * cursor for each transaction.
 */
package com.media.zatashima.studio.history.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

/**
 * ObjectBox cursor that writes HistoryInfo entities.
 */
public final class HistoryInfoCursor extends Cursor<HistoryInfo> {
    private static final HistoryInfoEntityInfo.HistoryInfoIdGetter ID_GETTER = HistoryInfoEntityInfo.ID_GETTER;

    /**
     * Each constant is a property ID from HistoryInfoEntityInfo; for example, TYPE_ID is 22 and
     * DEGREE_ID is 2. These IDs, not the order of arguments, tell the native side which column a
     * value belongs to.
     */
    private static final int TYPE_ID = HistoryInfoEntityInfo.TYPE.id;
    private static final int MANAGE_STR_ID = HistoryInfoEntityInfo.MANAGE_STR.id;
    private static final int DEGREE_ID = HistoryInfoEntityInfo.DEGREE.id;
    private static final int CROP_TOP_ID = HistoryInfoEntityInfo.CROP_TOP.id;
    private static final int CROP_RIGHT_ID = HistoryInfoEntityInfo.CROP_RIGHT.id;
    private static final int CROP_BOTTOM_ID = HistoryInfoEntityInfo.CROP_BOTTOM.id;
    private static final int CROP_LEFT_ID = HistoryInfoEntityInfo.CROP_LEFT.id;
    private static final int IS_FLIP_H_ID = HistoryInfoEntityInfo.IS_FLIP_H.id;
    private static final int IS_FLIP_V_ID = HistoryInfoEntityInfo.IS_FLIP_V.id;
    private static final int BRIGHTNESS_ID = HistoryInfoEntityInfo.BRIGHTNESS.id;
    private static final int CONTRAST_ID = HistoryInfoEntityInfo.CONTRAST.id;
    private static final int EXPOSURE_ID = HistoryInfoEntityInfo.EXPOSURE.id;
    private static final int HUE_ID = HistoryInfoEntityInfo.HUE.id;
    private static final int SATURATION_ID = HistoryInfoEntityInfo.SATURATION.id;
    private static final int WHITE_BALANCE_ID = HistoryInfoEntityInfo.WHITE_BALANCE.id;
    private static final int DIRECTION_ID = HistoryInfoEntityInfo.DIRECTION.id;
    private static final int EFFECT_ID_ID = HistoryInfoEntityInfo.EFFECT_ID.id;
    private static final int EFFECT_START_ID = HistoryInfoEntityInfo.EFFECT_START.id;
    private static final int EFFECT_END_ID = HistoryInfoEntityInfo.EFFECT_END.id;
    private static final int FRAME_ID_ID = HistoryInfoEntityInfo.FRAME_ID.id;
    private static final int FRAME_START_ID = HistoryInfoEntityInfo.FRAME_START.id;
    private static final int FRAME_END_ID = HistoryInfoEntityInfo.FRAME_END.id;
    private static final int SPEED_ID = HistoryInfoEntityInfo.SPEED.id;
    private static final int TRIM_START_ID = HistoryInfoEntityInfo.TRIM_START.id;
    private static final int TRIM_END_ID = HistoryInfoEntityInfo.TRIM_END.id;
    private static final int DRAWING_STR_ID = HistoryInfoEntityInfo.DRAWING_STR.id;
    private static final int DRAWING_START_ID = HistoryInfoEntityInfo.DRAWING_START.id;
    private static final int DRAWING_END_ID = HistoryInfoEntityInfo.DRAWING_END.id;
    private static final int ERASER_STR_ID = HistoryInfoEntityInfo.ERASER_STR.id;
    private static final int ERASER_START_ID = HistoryInfoEntityInfo.ERASER_START.id;
    private static final int ERASER_END_ID = HistoryInfoEntityInfo.ERASER_END.id;
    private static final int STICKER_STR_ID = HistoryInfoEntityInfo.STICKER_STR.id;

    /**
     * Factory builds this with a transaction and a native cursor handle. The metadata passed to
     * super is always the shared HistoryInfoEntityInfo.INSTANCE.
     */
    public HistoryInfoCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, HistoryInfoEntityInfo.INSTANCE, boxStore);
    }

    @Override
    public final long getId(HistoryInfo entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts an object into its database. If the object has no ID (0), a new ID is assigned and set to the object.
     *
     * @return The ID of the entity (either existing or new).
     */
    @Override
    public final long put(HistoryInfo entity) {
        // A null string is sent with property ID 0, so its slot is skipped and nothing is stored.
        // stickerStr starts as an empty string, so it is stored unless a caller sets it to null.
        String manageStr = entity.manageStr;
        int manageStrId = manageStr != null ? MANAGE_STR_ID : 0;
        String drawingStr = entity.drawingStr;
        int drawingStrId = drawingStr != null ? DRAWING_STR_ID : 0;
        String eraserStr = entity.eraserStr;
        int eraserStrId = eraserStr != null ? ERASER_STR_ID : 0;
        String stickerStr = entity.stickerStr;
        int stickerStrId = stickerStr != null ? STICKER_STR_ID : 0;

        // PUT_FLAG_FIRST opens the write for this object and must be on the first collect call.
        // The key is 0 here because the ID is supplied only with the closing call.
        collect400000(cursor, 0, PUT_FLAG_FIRST, manageStrId, manageStr, drawingStrId, drawingStr, eraserStrId, eraserStr, stickerStrId, stickerStr);

        // Each collect313311 call carries six int slots and one float slot, which spreads the 23
        // ints and 5 floats over five calls. Slots passed with ID 0, such as the trailing pair,
        // are ignored.
        collect313311(cursor, 0, 0,
                0, null, 0, null, 0, null, 0, null,
                TYPE_ID, entity.type, IS_FLIP_H_ID, entity.isFlipH, IS_FLIP_V_ID, entity.isFlipV,
                BRIGHTNESS_ID, entity.brightness, CONTRAST_ID, entity.contrast, EXPOSURE_ID, entity.exposure,
                DEGREE_ID, entity.degree, 0, 0);

        collect313311(cursor, 0, 0,
                0, null, 0, null, 0, null, 0, null,
                HUE_ID, entity.hue, SATURATION_ID, entity.saturation, WHITE_BALANCE_ID, entity.whiteBalance,
                DIRECTION_ID, entity.direction, EFFECT_ID_ID, entity.effectId, EFFECT_START_ID, entity.effectStart,
                CROP_TOP_ID, entity.cropTop, 0, 0);

        collect313311(cursor, 0, 0,
                0, null, 0, null, 0, null, 0, null,
                EFFECT_END_ID, entity.effectEnd, FRAME_ID_ID, entity.frameId, FRAME_START_ID, entity.frameStart,
                FRAME_END_ID, entity.frameEnd, SPEED_ID, entity.speed, TRIM_START_ID, entity.trimStart,
                CROP_RIGHT_ID, entity.cropRight, 0, 0);

        // Only five ints are left to send, so the sixth int slot is passed with ID 0.
        collect313311(cursor, 0, 0,
                0, null, 0, null, 0, null, 0, null,
                TRIM_END_ID, entity.trimEnd, DRAWING_START_ID, entity.drawingStart, DRAWING_END_ID, entity.drawingEnd,
                ERASER_START_ID, entity.eraserStart, ERASER_END_ID, entity.eraserEnd, 0, 0,
                CROP_BOTTOM_ID, entity.cropBottom, 0, 0);

        // PUT_FLAG_COMPLETE ends the write and is the only call given entity.index. With index 0 a
        // new ID comes back; otherwise the existing ID is returned and the stored object with that
        // ID is overwritten.
        long __assignedId = collect313311(cursor, entity.index, PUT_FLAG_COMPLETE,
                0, null, 0, null, 0, null, 0, null,
                0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0,
                CROP_LEFT_ID, entity.cropLeft, 0, 0);

        // Writing the ID back means a second put of the same object updates its record instead of
        // adding a new one.
        entity.index = __assignedId;

        return __assignedId;
    }

    /**
     * Gives ObjectBox a new HistoryInfoCursor for each transaction and handle it supplies. It is
     * exposed through HistoryInfoEntityInfo.CURSOR_FACTORY.
     */
    @Internal
    static final class Factory implements CursorFactory<HistoryInfo> {
        @Override
        public Cursor<HistoryInfo> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new HistoryInfoCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
