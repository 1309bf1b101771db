// Stand-in for Google Play licensing (LVL) StrictPolicy: the policy the app hands to LicenseChecker.
package com.google.android.vending.licensing;

public class StrictPolicy implements Policy {
    public StrictPolicy() {
    }
}
