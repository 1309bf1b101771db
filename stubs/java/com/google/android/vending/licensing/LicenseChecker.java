// Stand-in for Google Play licensing (LVL) LicenseChecker: Google Play is not reachable here, so
// every check answers not licensed, synchronously: checkAccess calls dontAllow(Policy.NOT_LICENSED)
// before it returns. It never calls allow.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

    /**
     * The key is ignored here; LVL's constructor throws on a key it cannot decode.
     */
    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow(Policy.NOT_LICENSED);
    }

    public void onDestroy() {
    }
}
