/*
 * Holds one stored shape record, a long index and a text payload, with equality, hashing and
 * toString built on both. Its cursor reads the index as the id and writes back the id chosen on
 * put; here the no-argument constructor goes through the masked constructor.
 */
package com.media.zatashima.studio.history.model;

import unnamed.Checks;
import unnamed.ConstructorMarker;

public final class ManageShapeInfo {

    /**
     * Becomes 0 from the no-argument constructor; the cursor later replaces it with the stored id.
     */
    private long index;
    private String shapeInfoStr;

    public ManageShapeInfo() {
        // Mask 3 sets both bits, so the masked constructor passes index 0L and a null string
        // regardless of the other arguments.
        this(0, (String) null, 3, (ConstructorMarker) null);
    }

    public final long getIndex() {
        return this.index;
    }

    public final String getShapeInfoStr() {
        return this.shapeInfoStr;
    }

    public final void setIndex(long j) {
        this.index = j;
    }

    public final void setShapeInfoStr(String str) {
        this.shapeInfoStr = str;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ManageShapeInfo)) {
            return false;
        }
        ManageShapeInfo manageShapeInfo = (ManageShapeInfo) other;
        // Equality needs a matching index and strings that Checks.areEqual reports as equal.
        if (this.index != manageShapeInfo.index) {
            return false;
        }
        return Checks.areEqual(this.shapeInfoStr, manageShapeInfo.shapeInfoStr);
    }

    public final String toString() {
        return "ManageShapeInfo(index=" + this.index + ", shapeInfoStr=" + this.shapeInfoStr + ")";
    }

    public ManageShapeInfo(long j, String str, int i, ConstructorMarker defaultConstructorMarker) {
        // Bit 1 of i picks 0L over j and bit 2 picks null over str; with i = 0 both arguments pass
        // through unchanged.
        this((i & 1) != 0 ? 0L : j, (i & 2) != 0 ? null : str);
    }

    public final int hashCode() {
        // Index 3 with a null string hashes to 3 * 31 + 0 = 93.
        int hashCode = Long.hashCode(this.index) * 31;
        String str = this.shapeInfoStr;
        return hashCode + (str == null ? 0 : str.hashCode());
    }

    public ManageShapeInfo(long j, String str) {
        this.index = j;
        this.shapeInfoStr = str;
    }
}
