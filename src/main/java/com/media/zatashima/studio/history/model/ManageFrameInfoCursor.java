/*
 * Connects ManageFrameInfo records to an ObjectBox store. getId returns the record's index as its
 * id, and put sends the one string property through the native collect call and copies the
 * resulting id back into the record.
 */
package com.media.zatashima.studio.history.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

import unnamed.FrameShapeIdGetter;
import unnamed.ManageFrameInfo_;

public final class ManageFrameInfoCursor extends Cursor<ManageFrameInfo> {
  public static final FrameShapeIdGetter _ID = ManageFrameInfo_.ID_GETTER;
  public static final int __ID_frameInfoStr = ManageFrameInfo_.frameInfoStr.id;

  public ManageFrameInfoCursor(Transaction tx, long cursor, BoxStore boxStore) {
    super(tx, cursor, ManageFrameInfo_.ENTITY_INFO, boxStore);
  }

  @Override
  public long getId(ManageFrameInfo entity) {
    return entity.getIndex();
  }

  /**
   * @return The ID of the new entity
   */
  @Override
  public long put(ManageFrameInfo entity) {
    String frameInfoStr = entity.getFrameInfoStr();
    // The property id is only passed along with a non-null value
    int frameInfoStrId = frameInfoStr != null ? __ID_frameInfoStr : 0;
    // Only the id and the frame string carry data here; the remaining slots are zeros and nulls.
    long assignedId = collect313311(cursor, entity.getIndex(), 3, frameInfoStrId, frameInfoStr, 0, null, 0,
        null, 0, null, 0, 0L, 0, 0L, 0,
        0L, 0, 0, 0,
        0, 0, 0, 0, 0.0F, 0, 0.0);
    // The returned id becomes the record's index, so putting the same object again updates its
    // row.
    entity.setIndex(assignedId);
    return assignedId;
  }
}
