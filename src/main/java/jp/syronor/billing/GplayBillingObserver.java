/*
 * Google Play billing through PlayBilling. initializeBilling asks for details of every SKU in
 * activity.skuList and marks unknown ones invalid before showBillingList. startBilling buys one
 * item and routes the answer to success, cancel or failure. startRestore hands owned items back
 * within the call. Points and entitled items are saved through SyronorBilling before the activity
 * is told.
 */
package jp.syronor.billing;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.PlayBilling;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Billing through Google Play (market 1).
 */
public class GplayBillingObserver extends BillingObserverBase {

    private final PlayBilling billing;

    public GplayBillingObserver(SyronorBillingBaseActivity activity) {
        super(activity);
        billing = new PlayBilling(activity);
    }

    @Override
    public void initializeBilling() {
        List<String> codes = new ArrayList<String>();
        for (SyronorSku s : activity.skuList) {
            codes.add(s.itemCode);
        }

        // Codes Google Play does not know can't be bought.
        Map<String, PlayBilling.ProductDetails> details = billing.getProductDetails(codes);
        for (SyronorSku s : activity.skuList) {
            PlayBilling.ProductDetails d = details.get(s.itemCode);
            if (d != null) {
                s.priceString = d.price;
                s.title = d.title;
            } else {
                // Invalid items keep whatever price and title they had before.
                s.isValid = false;
            }
        }
        activity.showBillingList();
    }

    @Override
    public void startBilling(String itemCode) {
        billing.purchase(itemCode, new PlayBilling.PurchaseListener() {
            @Override
            public void onPurchaseFinished(int response, String sku) {
                Log.d(TAG, "purchase " + sku + " response=" + response);
                if (response == PlayBilling.RESULT_OK) {
                    SyronorSku s = activity.getSkuItem(sku);
                    // A SKU not in skuList credits 0 points but still counts as owned and is
                    // reported as a success.
                    int points = s != null ? s.point : 0;
                    SyronorBilling.appendPoint(points, activity);
                    SyronorBilling.appendMonthlyPoint(points, activity);
                    SyronorBilling.appendEntitledItem(new String[] { sku }, activity);
                    activity.onSuccess(sku);
                } else if (response == PlayBilling.RESULT_USER_CANCELED) {
                    // handleBillingError shows nothing for a cancel; onCancelled takes the
                    // progress down.
                    activity.handleBillingError("BILLINGERROR_USER_CANCELED");
                    activity.onCancelled(sku);
                } else {
                    // Every other response becomes an error code through errorCode and reaches
                    // onFailed with the SKU.
                    activity.handleBillingError(errorCode(response));
                    activity.onFailed(sku);
                }
            }
        });
    }

    @Override
    public void startRestore() {
        // getPurchases returns the owned SKUs directly, so the restore finishes in this call,
        // unlike the paged Amazon restore.
        List<String> owned = billing.getPurchases();
        if (owned.isEmpty()) {
            // An empty list reports NOTPAY only; onSuccess and onFailed are not called.
            activity.handleBillingError("NOTPAY");
        } else {
            String[] items = owned.toArray(new String[owned.size()]);
            SyronorBilling.appendEntitledItem(items, activity);
            activity.onSuccess(TextUtils.join(",", items));
        }
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Unlisted responses map to the generic BILLINGERROR_RESULT_ERROR.
     */
    private static String errorCode(int response) {
        switch (response) {
        case PlayBilling.RESULT_SERVICE_UNAVAILABLE:
            return "BILLINGERROR_RESULT_SERVICE_UNAVAILABLE";
        case PlayBilling.RESULT_BILLING_UNAVAILABLE:
            return "BILLINGERROR_RESULT_BILLING_UNAVAILABLE";
        case PlayBilling.RESULT_ITEM_UNAVAILABLE:
            return "BILLINGERROR_RESULT_ITEM_UNAVAILABLE";
        case PlayBilling.RESULT_DEVELOPER_ERROR:
            return "BILLINGERROR_RESULT_DEVELOPER_ERROR";
        case PlayBilling.RESULT_ITEM_ALREADY_OWNED:
            return "BILLINGERROR_ITEM_ALREADY_OWNED";
        case PlayBilling.RESULT_ITEM_NOT_OWNED:
            return "BILLINGERROR_ITEM_NOT_OWNED";
        default:
            return "BILLINGERROR_RESULT_ERROR";
        }
    }
}
