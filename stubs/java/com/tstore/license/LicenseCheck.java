// Stand-in for the T-store licence check library: only what the app calls.
// It always refuses: check answers AUTH_ERROR (not licensed), never OK.
package com.tstore.license;

import android.content.Context;

public class LicenseCheck {
    /** Licensed. */
    public static final int OK = 0;
    /** The T-store refused the licence. */
    public static final int AUTH_ERROR = 1;
    /** The T-store could not be reached. */
    public static final int NO_INTERNET = 2;
    /** The T-store app is not installed. */
    public static final int NO_TSTORE = 3;

    public LicenseCheck(Context context) {
    }

    /**
     * Checks the licence of the app with this id and answers one of the codes above.
     */
    public int check(String appId) {
        return AUTH_ERROR;
    }
}
