/*
 * Gives each Flag a one-bit mask taken from its declaration position, so masks can be OR-ed into
 * an int bitset.
 */
package com.yang.androidaar;

public class FeatureFlags {
    public enum Flag {
        None,
        WebviewIntercept,
        CancelIntentCheck,
        GGAdid,
        BrowserScheme;

        private final int bit;

        Flag() {
            // The mask is 1 << ordinal: None 1, WebviewIntercept 2, CancelIntentCheck 4, GGAdid 8,
            // BrowserScheme 16. Reordering or inserting constants changes every later mask.
            this.bit = 1 << ordinal();
        }

        public final int getMask() {
            return bit;
        }
    }

    public static int combi() {
        // The result is 2|4|8|16 = 30, which leaves out None.
        return Flag.WebviewIntercept.getMask()
                | Flag.CancelIntentCheck.getMask()
                | Flag.GGAdid.getMask()
                | Flag.BrowserScheme.getMask();
    }
}
