/*
 * Links ManageShapeInfo records to an ObjectBox store. getId hands back the record's index as its
 * id, and put writes the shape string through the native collect call, then sets the record's
 * index to the returned id.
 */
package com.media.zatashima.studio.history.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

import unnamed.FrameShapeIdGetter;
import unnamed.ManageShapeInfo_;

public final class ManageShapeInfoCursor extends Cursor<ManageShapeInfo> {
  public static final FrameShapeIdGetter _ID = ManageShapeInfo_.ID_GETTER;
  public static final int __ID_shapeInfoStr = ManageShapeInfo_.shapeInfoStr.id;

  public ManageShapeInfoCursor(Transaction tx, long cursor, BoxStore boxStore) {
    super(tx, cursor, ManageShapeInfo_.ENTITY_INFO, boxStore);
  }

  @Override
  public long getId(ManageShapeInfo entity) {
    return entity.getIndex();
  }

  /**
   * @return The ID of the new entity
   */
  @Override
  public long put(ManageShapeInfo entity) {
    String shapeInfoStr = entity.getShapeInfoStr();
    // The property id is only passed along with a non-null value
    int shapeInfoStrId = shapeInfoStr != null ? __ID_shapeInfoStr : 0;
    // Only the id and the shape string are filled; all other slots are zeros and nulls.
    long assignedId = collect313311(cursor, entity.getIndex(), 3, shapeInfoStrId, shapeInfoStr, 0, null, 0,
        null, 0, null, 0, 0L, 0, 0L, 0,
        0L, 0, 0, 0,
        0, 0, 0, 0, 0.0F, 0, 0.0);
    // With the assigned id stored on the record, a later put of the same object updates its row.
    entity.setIndex(assignedId);
    return assignedId;
  }
}
