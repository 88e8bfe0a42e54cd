/*
 * Lets an ObjectBox store read and write ManageInfo records. The record's index serves as its id
 * in getId, and put writes the effect string through the native collect call and then saves the
 * returned id on the record.
 */
package com.media.zatashima.studio.history.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

import unnamed.InfoIdGetter;
import unnamed.ManageInfo_;

public final class ManageInfoCursor extends Cursor<ManageInfo> {
  public static final InfoIdGetter _ID = ManageInfo_.ID_GETTER;
  public static final int __ID_effectInfoStr = ManageInfo_.effectInfoStr.id;

  public ManageInfoCursor(Transaction tx, long cursor, BoxStore boxStore) {
    super(tx, cursor, ManageInfo_.ENTITY_INFO, boxStore);
  }

  @Override
  public long getId(ManageInfo entity) {
    return entity.getIndex();
  }

  /**
   * @return The ID of the new entity
   */
  @Override
  public long put(ManageInfo entity) {
    String effectInfoStr = entity.getEffectInfoStr();
    // The property id is only passed along with a non-null value
    int effectInfoStrId = effectInfoStr != null ? __ID_effectInfoStr : 0;
    // Apart from the id and the effect string, every slot is passed as 0 or null.
    long assignedId = collect313311(cursor, entity.getIndex(), 3, effectInfoStrId, effectInfoStr, 0, null, 0,
        null, 0, null, 0, 0L, 0, 0L, 0,
        0L, 0, 0, 0,
        0, 0, 0, 0, 0.0F, 0, 0.0);
    // Storing the returned id on the record makes a repeated put of the same object update its
    // row.
    entity.setIndex(assignedId);
    return assignedId;
  }
}
