/*
 * Holds one process-wide ObjectBox store for the history records, opened by initialize and read by
 * getBoxStore.
 */
package com.media.zatashima.studio.historymanager;

import android.content.Context;

import com.media.zatashima.studio.history.model.HistoryInfoModel;

import io.objectbox.BoxStore;

public class DatabaseHolder {
    private static BoxStore boxStore;

    public static BoxStore getBoxStore() {
        return boxStore;
    }

    public static void initialize(Context context) {
        try {
            boxStore = HistoryInfoModel.createBoxStoreBuilder().androidContext(context.getApplicationContext()).build();
        } catch (LinkageError | Exception e) {
            // Any failure, including a LinkageError from native loading, leaves getBoxStore
            // returning null, so HistoryManager reports not ready.
            boxStore = null;
        }
    }
}
