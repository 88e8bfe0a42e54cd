/*
 * Describes HistoryInfo to ObjectBox: one Property per stored field, the entity's ID and names,
 * how to read an object's ID, and how to create its cursor. HistoryInfoCursor reads its property
 * IDs from here, and HistoryInfoModel registers INSTANCE with the store builder. The IDs in this
 * class, in the cursor and in the model must therefore agree.
 */
package com.media.zatashima.studio.history.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * ObjectBox metadata for HistoryInfo: its properties, cursor factory and ID getter.
 */
public final class HistoryInfoEntityInfo implements EntityInfo<HistoryInfo> {

    /**
     * Must stay above the properties because static fields initialize in source order. Each
     * Property receives INSTANCE in its constructor, so moving this line lower would hand them
     * null.
     */
    public static final HistoryInfoEntityInfo INSTANCE = new HistoryInfoEntityInfo();

    // region Properties

    public final static Property<HistoryInfo> INDEX = new Property<>(INSTANCE, 0, 21, long.class, "index", true, "index");
    /**
     * The arguments are this metadata, the position in ALL_PROPERTIES, the property ID used by
     * HistoryInfoCursor and HistoryInfoModel, the Java type and the field name. INDEX alone also
     * passes true and a database name, which marks it as the ID property. Positions run from 0 to
     * 32 without gaps while IDs do not; for example, MANAGE_STR has position 2 and ID 59.
     */
    public final static Property<HistoryInfo> TYPE = new Property<>(INSTANCE, 1, 22, int.class, "type");
    public final static Property<HistoryInfo> MANAGE_STR = new Property<>(INSTANCE, 2, 59, String.class, "manageStr");
    public final static Property<HistoryInfo> DEGREE = new Property<>(INSTANCE, 3, 2, float.class, "degree");
    public final static Property<HistoryInfo> CROP_TOP = new Property<>(INSTANCE, 4, 3, float.class, "cropTop");
    public final static Property<HistoryInfo> CROP_RIGHT = new Property<>(INSTANCE, 5, 4, float.class, "cropRight");
    public final static Property<HistoryInfo> CROP_BOTTOM = new Property<>(INSTANCE, 6, 5, float.class, "cropBottom");
    public final static Property<HistoryInfo> CROP_LEFT = new Property<>(INSTANCE, 7, 6, float.class, "cropLeft");
    public final static Property<HistoryInfo> IS_FLIP_H = new Property<>(INSTANCE, 8, 70, int.class, "isFlipH");
    public final static Property<HistoryInfo> IS_FLIP_V = new Property<>(INSTANCE, 9, 71, int.class, "isFlipV");
    public final static Property<HistoryInfo> BRIGHTNESS = new Property<>(INSTANCE, 10, 7, int.class, "brightness");
    public final static Property<HistoryInfo> CONTRAST = new Property<>(INSTANCE, 11, 8, int.class, "contrast");
    public final static Property<HistoryInfo> EXPOSURE = new Property<>(INSTANCE, 12, 9, int.class, "exposure");
    public final static Property<HistoryInfo> HUE = new Property<>(INSTANCE, 13, 10, int.class, "hue");
    public final static Property<HistoryInfo> SATURATION = new Property<>(INSTANCE, 14, 11, int.class, "saturation");
    public final static Property<HistoryInfo> WHITE_BALANCE = new Property<>(INSTANCE, 15, 12, int.class, "whiteBalance");
    public final static Property<HistoryInfo> DIRECTION = new Property<>(INSTANCE, 16, 13, int.class, "direction");
    public final static Property<HistoryInfo> EFFECT_ID = new Property<>(INSTANCE, 17, 14, int.class, "effectId");
    public final static Property<HistoryInfo> EFFECT_START = new Property<>(INSTANCE, 18, 23, int.class, "effectStart");
    public final static Property<HistoryInfo> EFFECT_END = new Property<>(INSTANCE, 19, 24, int.class, "effectEnd");
    public final static Property<HistoryInfo> FRAME_ID = new Property<>(INSTANCE, 20, 15, int.class, "frameId");
    public final static Property<HistoryInfo> FRAME_START = new Property<>(INSTANCE, 21, 25, int.class, "frameStart");
    public final static Property<HistoryInfo> FRAME_END = new Property<>(INSTANCE, 22, 26, int.class, "frameEnd");
    public final static Property<HistoryInfo> SPEED = new Property<>(INSTANCE, 23, 16, int.class, "speed");
    public final static Property<HistoryInfo> TRIM_START = new Property<>(INSTANCE, 24, 17, int.class, "trimStart");
    public final static Property<HistoryInfo> TRIM_END = new Property<>(INSTANCE, 25, 18, int.class, "trimEnd");
    public final static Property<HistoryInfo> DRAWING_STR = new Property<>(INSTANCE, 26, 67, String.class, "drawingStr");
    public final static Property<HistoryInfo> DRAWING_START = new Property<>(INSTANCE, 27, 28, int.class, "drawingStart");
    public final static Property<HistoryInfo> DRAWING_END = new Property<>(INSTANCE, 28, 29, int.class, "drawingEnd");
    public final static Property<HistoryInfo> ERASER_STR = new Property<>(INSTANCE, 29, 68, String.class, "eraserStr");
    public final static Property<HistoryInfo> ERASER_START = new Property<>(INSTANCE, 30, 31, int.class, "eraserStart");
    public final static Property<HistoryInfo> ERASER_END = new Property<>(INSTANCE, 31, 32, int.class, "eraserEnd");
    public final static Property<HistoryInfo> STICKER_STR = new Property<>(INSTANCE, 32, 78, String.class, "stickerStr");

    /**
     * Holds all 33 properties in the order of their position numbers, so the property at position
     * n is element n of this array. Adding a property means extending both this array and the
     * cursor's put.
     */
    @SuppressWarnings("unchecked")
    public final static Property<HistoryInfo>[] ALL_PROPERTIES = new Property[]{
            INDEX,
            TYPE,
            MANAGE_STR,
            DEGREE,
            CROP_TOP,
            CROP_RIGHT,
            CROP_BOTTOM,
            CROP_LEFT,
            IS_FLIP_H,
            IS_FLIP_V,
            BRIGHTNESS,
            CONTRAST,
            EXPOSURE,
            HUE,
            SATURATION,
            WHITE_BALANCE,
            DIRECTION,
            EFFECT_ID,
            EFFECT_START,
            EFFECT_END,
            FRAME_ID,
            FRAME_START,
            FRAME_END,
            SPEED,
            TRIM_START,
            TRIM_END,
            DRAWING_STR,
            DRAWING_START,
            DRAWING_END,
            ERASER_STR,
            ERASER_START,
            ERASER_END,
            STICKER_STR
    };

    /**
     * Alias of INDEX, returned by getIdProperty.
     */
    public final static Property<HistoryInfo> ID_PROPERTY = INDEX;

    // endregion

    @Override
    public Class<HistoryInfo> getEntityClass() {
        return ENTITY_CLASS;
    }

    @Override
    public int getEntityId() {
        // Must equal the entity ID given to HistoryInfo in HistoryInfoModel (id(1, ...)) and
        // passed to lastEntityId there.
        return 1;
    }

    @Override
    public String getEntityName() {
        return "HistoryInfo";
    }

    @Override
    public IdGetter<HistoryInfo> getIdGetter() {
        return ID_GETTER;
    }

    @Override
    public Property<HistoryInfo> getIdProperty() {
        return ID_PROPERTY;
    }

    @Override
    public Property<HistoryInfo>[] getAllProperties() {
        return ALL_PROPERTIES;
    }

    @Override
    public String getDbName() {
        // Same value as getEntityName and as the entity name used in HistoryInfoModel.
        return "HistoryInfo";
    }

    @Override
    public CursorFactory<HistoryInfo> getCursorFactory() {
        return CURSOR_FACTORY;
    }

    public static final Class<HistoryInfo> ENTITY_CLASS = HistoryInfo.class;

    /**
     * One factory instance, shared by every call to getCursorFactory.
     */
    public static final CursorFactory<HistoryInfo> CURSOR_FACTORY = new HistoryInfoCursor.Factory();

    @Internal
    static final HistoryInfoIdGetter ID_GETTER = new HistoryInfoIdGetter();

    /**
     * Reads the index field directly. An object that has not been put yet still has the long
     * default 0, so it reports ID 0.
     */
    @Internal
    static final class HistoryInfoIdGetter implements IdGetter<HistoryInfo> {
        @Override
        public long getId(HistoryInfo object) {
            return object.index;
        }
    }

}
