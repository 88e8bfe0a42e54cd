/*
 * Holds one stored record: a long index paired with a text payload, with value equality, hashing
 * and a readable toString over both fields. The matching cursor reads the index as the record id
 * and writes the id it assigns back through setIndex.
 */
package com.media.zatashima.studio.history.model;

import unnamed.Checks;
import unnamed.ConstructorMarker;

public final class ManageEditFeatureInfo {

    /**
     * Starts at 0 from the no-argument constructor, and the cursor replaces it with the stored id
     * after each put.
     */
    private long index;

    private String featureInfoStr;

    public ManageEditFeatureInfo() {
        this(0L, null);
    }

    public ManageEditFeatureInfo(long index, String featureInfoStr) {
        this.index = index;
        this.featureInfoStr = featureInfoStr;
    }

    public final String getFeatureInfoStr() {
        return this.featureInfoStr;
    }

    public final long getIndex() {
        return this.index;
    }

    public final void setFeatureInfoStr(String str) {
        this.featureInfoStr = str;
    }

    public final void setIndex(long j) {
        this.index = j;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ManageEditFeatureInfo)) {
            return false;
        }
        ManageEditFeatureInfo manageEditFeatureInfo = (ManageEditFeatureInfo) other;
        // Two records are equal only when the index matches and the strings match under
        // Checks.areEqual.
        if (this.index != manageEditFeatureInfo.index) {
            return false;
        }
        return Checks.areEqual(this.featureInfoStr, manageEditFeatureInfo.featureInfoStr);
    }

    public final int hashCode() {
        // Combines both fields, so index 1 with a null string gives 1 * 31 + 0 = 31.
        int hashCode = Long.hashCode(this.index) * 31;
        String str = this.featureInfoStr;
        return hashCode + (str == null ? 0 : str.hashCode());
    }

    public final String toString() {
        return "ManageEditFeatureInfo(index=" + this.index + ", featureInfoStr=" + this.featureInfoStr + ")";
    }

    public ManageEditFeatureInfo(long j, String str, int i, ConstructorMarker defaultConstructorMarker) {
        // Bit 1 of i replaces j with 0L and bit 2 replaces str with null, so i = 3 yields (0,
        // null), the same as the no-argument constructor.
        this((i & 1) != 0 ? 0L : j, (i & 2) != 0 ? null : str);
    }
}
