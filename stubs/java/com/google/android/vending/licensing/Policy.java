// Stand-in for Google Play licensing (LVL) Policy: only what the app and the stand-in checker use.
package com.google.android.vending.licensing;

public interface Policy {
    /** The licence server's "not licensed" answer. */
    int NOT_LICENSED = 0x0231;
}
