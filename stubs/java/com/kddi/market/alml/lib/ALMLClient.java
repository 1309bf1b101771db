// Stand-in for the au Market licence library client (ALMLClient): only what AuspActivation calls.
// bind always succeeds (0); every licence check is refused with -7 ("too many failed
// authentications"), delivered synchronously to the callback before authorizeLicense returns.
// It never answers 0 (licensed).
package com.kddi.market.alml.lib;

import android.content.Context;

import java.util.Map;

public class ALMLClient {
    public interface IALMLClientCallback {
        void onAuthorizeLicenseResult(int result, String licenseKey, String signature, Map<String, Object> info);
    }

    /**
     * Connects to the au Market app; 0 means bound.
     */
    public int bind(Context context) {
        return 0;
    }

    public void clearCache(Context context) {
    }

    public void authorizeLicense(String packageName, IALMLClientCallback callback, int cacheTime, String seed) {
        // -7: refused, too many failed authentications.
        callback.onAuthorizeLicenseResult(-7, null, null, null);
    }

    public void unbind() {
    }
}
