/*
 * Holds one stored effect record, pairing a long index with a text payload, and compares, hashes
 * and prints by both fields. The cursor for this type treats the index as the record id and sets
 * it to the id assigned on put.
 */
package com.media.zatashima.studio.history.model;

import unnamed.Checks;
import unnamed.ConstructorMarker;

public final class ManageInfo {

    /**
     * 0 from the no-argument constructor, and overwritten by the cursor with the stored id.
     */
    private long index;

    private String effectInfoStr;

    public ManageInfo() {
        this(0L, null);
    }

    public ManageInfo(long index, String effectInfoStr) {
        this.index = index;
        this.effectInfoStr = effectInfoStr;
    }

    public final String getEffectInfoStr() {
        return this.effectInfoStr;
    }

    public final long getIndex() {
        return this.index;
    }

    public final void setEffectInfoStr(String str) {
        this.effectInfoStr = str;
    }

    public final void setIndex(long j) {
        this.index = j;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ManageInfo)) {
            return false;
        }
        ManageInfo manageInfo = (ManageInfo) other;
        // A differing index ends the comparison; otherwise the strings decide through
        // Checks.areEqual.
        if (this.index != manageInfo.index) {
            return false;
        }
        return Checks.areEqual(this.effectInfoStr, manageInfo.effectInfoStr);
    }

    public final int hashCode() {
        // Index 5 with a null string gives 5 * 31 + 0 = 155.
        int hashCode = Long.hashCode(this.index) * 31;
        String str = this.effectInfoStr;
        return hashCode + (str == null ? 0 : str.hashCode());
    }

    public final String toString() {
        return "ManageInfo(index=" + this.index + ", effectInfoStr=" + this.effectInfoStr + ")";
    }

    public ManageInfo(long j, String str, int i, ConstructorMarker defaultConstructorMarker) {
        // Each set bit of i drops one argument: 1 sets index to 0L, 2 sets the string to null.
        this((i & 1) != 0 ? 0L : j, (i & 2) != 0 ? null : str);
    }
}
