/*
 * Base of the per-market billing observers. It holds the activity they report to, and reads and
 * writes two values in SyronorBilling's preference file: a purchase ID created on first use and
 * the last download response. Subclasses supply the ISyronorBillingObserver methods.
 */
package jp.syronor.billing;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * What the market observers share: the activity, the purchase ID and the saved download
 * response, both kept in SyronorBilling's preferences.
 */
public abstract class BillingObserverBase implements ISyronorBillingObserver {

    protected static final String TAG = "BillingObserver";

    private static final String PURCHASE_ID = "PURCHASE_ID";
    private static final String DL_RESPONSE = "DL_RESPONSE";

    /**
     * Set in the constructor; subclasses call back into it and read its skuList.
     */
    protected SyronorBillingBaseActivity activity;

    public BillingObserverBase(SyronorBillingBaseActivity activity) {
        this.activity = activity;
    }

    /**
     * The ID that names this install's purchases. Made once and kept.
     */
    protected String getPurchaseID(Context context) {
        SharedPreferences pref = context.getSharedPreferences(SyronorBilling.PREFERENCE_NAME, Context.MODE_PRIVATE);
        String id = pref.getString(PURCHASE_ID, null);
        // Only the first call makes a random UUID; commit writes it at once, so later calls, even
        // after a restart, return the same ID.
        if (id == null) {
            id = UUID.randomUUID().toString();
            SharedPreferences.Editor e = pref.edit();
            e.putString(PURCHASE_ID, id);
            e.commit();
        }
        return id;
    }

    /**
     * The download response saved after the last delivery, "" before the first.
     */
    protected String getDlResponse() {
        // Reads through the held activity, while getPurchaseID uses the context it is given; both
        // open the same file.
        SharedPreferences pref = activity.getSharedPreferences(SyronorBilling.PREFERENCE_NAME, Context.MODE_PRIVATE);
        return pref.getString(DL_RESPONSE, "");
    }

    protected void saveDlResponse(String dlResponse) {
        SharedPreferences pref = activity.getSharedPreferences(SyronorBilling.PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        e.putString(DL_RESPONSE, dlResponse);
        e.commit();
    }
}
