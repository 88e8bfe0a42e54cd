/*
 * Holds one stored frame record, a long index plus a text payload, with equality, hashing and
 * toString built from both fields. Its cursor uses the index as the stored id and overwrites it
 * with the id returned by each put.
 */
package com.media.zatashima.studio.history.model;

import unnamed.Checks;
import unnamed.ConstructorMarker;

public final class ManageFrameInfo {

    /**
     * Zero after the no-argument constructor, and replaced by the cursor with the stored id.
     */
    private long index;

    private String frameInfoStr;

    public ManageFrameInfo() {
        this(0L, null);
    }

    public ManageFrameInfo(long index, String frameInfoStr) {
        this.index = index;
        this.frameInfoStr = frameInfoStr;
    }

    public final String getFrameInfoStr() {
        return this.frameInfoStr;
    }

    public final long getIndex() {
        return this.index;
    }

    public final void setFrameInfoStr(String str) {
        this.frameInfoStr = str;
    }

    public final void setIndex(long j) {
        this.index = j;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ManageFrameInfo)) {
            return false;
        }
        ManageFrameInfo manageFrameInfo = (ManageFrameInfo) other;
        // Equality needs the same index and strings that Checks.areEqual accepts as equal.
        if (this.index != manageFrameInfo.index) {
            return false;
        }
        return Checks.areEqual(this.frameInfoStr, manageFrameInfo.frameInfoStr);
    }

    public final int hashCode() {
        // Index 2 with a null string hashes to 2 * 31 + 0 = 62.
        int hashCode = Long.hashCode(this.index) * 31;
        String str = this.frameInfoStr;
        return hashCode + (str == null ? 0 : str.hashCode());
    }

    public final String toString() {
        return "ManageFrameInfo(index=" + this.index + ", frameInfoStr=" + this.frameInfoStr + ")";
    }

    public ManageFrameInfo(long j, String str, int i, ConstructorMarker defaultConstructorMarker) {
        // Bit 1 of i forces index 0L and bit 2 forces a null string, so i = 3 ignores both j and
        // str.
        this((i & 1) != 0 ? 0L : j, (i & 2) != 0 ? null : str);
    }
}
