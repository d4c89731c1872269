/*
 * Checks that swigToEnum turns every ItemIcon and StandbyState swigValue back into that same
 * constant, and throws IllegalArgumentException for numbers matching none.
 */
package com.valnovia.remotebrowser;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class SwigEnumTest {
    @Test
    public void swigToEnumFindsEachValueByIndexOrByScanAndRejectsUnknownValues() {
        // ItemIcon is numbered 0..n-1 (index fast path); StandbyState starts at -1 (scan)
        for (ItemIcon icon : ItemIcon.values())
            assertSame(icon, ItemIcon.swigToEnum(icon.swigValue()));
        for (StandbyState state : StandbyState.values())
            assertSame(state, StandbyState.swigToEnum(state.swigValue()));
        // Names the constant, so the test fails if eStandbyStateUndefined stops being -1.
        assertSame(StandbyState.eStandbyStateUndefined, StandbyState.swigToEnum(-1));
        // values().length is one past the top of 0..n-1, and -1 is one below the bottom.
        assertThrows(IllegalArgumentException.class, () -> ItemIcon.swigToEnum(ItemIcon.values().length));
        assertThrows(IllegalArgumentException.class, () -> ItemIcon.swigToEnum(-1));
        // 4 is expected to match no StandbyState.
        assertThrows(IllegalArgumentException.class, () -> StandbyState.swigToEnum(4));
    }
}
