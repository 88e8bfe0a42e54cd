/*
 * Maps ManageEditFeatureInfo records to and from an ObjectBox store. getId reports the record's
 * index as its id, and put writes the single string property through the native collect call, then
 * stores the returned id back in the record.
 */
package com.media.zatashima.studio.history.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

import unnamed.InfoIdGetter;
import unnamed.ManageEditFeatureInfo_;

public final class ManageEditFeatureInfoCursor extends Cursor<ManageEditFeatureInfo> {
  public static final InfoIdGetter _ID = ManageEditFeatureInfo_.ID_GETTER;
  public static final int __ID_featureInfoStr = ManageEditFeatureInfo_.featureInfoStr.id;

  public ManageEditFeatureInfoCursor(Transaction tx, long cursor, BoxStore boxStore) {
    super(tx, cursor, ManageEditFeatureInfo_.ENTITY_INFO, boxStore);
  }

  @Override
  public long getId(ManageEditFeatureInfo entity) {
    return entity.getIndex();
  }

  /**
   * @return The ID of the new entity
   */
  @Override
  public long put(ManageEditFeatureInfo entity) {
    String featureInfoStr = entity.getFeatureInfoStr();
    // The property id is only passed along with a non-null value
    int featureInfoStrId = featureInfoStr != null ? __ID_featureInfoStr : 0;
    // Every slot besides the id and the one string gets 0 or null, so only this property's value
    // is written for the row.
    long assignedId = collect313311(cursor, entity.getIndex(), 3, featureInfoStrId, featureInfoStr, 0, null, 0,
        null, 0, null, 0, 0L, 0, 0L, 0,
        0L, 0, 0, 0,
        0, 0, 0, 0, 0.0F, 0, 0.0);
    // Writing the assigned id back keeps the record's index equal to its stored id, so a later put
    // of the same object targets that row.
    entity.setIndex(assignedId);
    return assignedId;
  }
}
