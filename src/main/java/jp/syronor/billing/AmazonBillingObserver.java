/*
 * Drives Amazon Appstore in-app billing as a chain of listener callbacks. User data leads to a
 * product-data request for every SKU in activity.skuList; its answer fills in prices and titles or
 * marks items invalid, then calls showBillingList. A purchase credits points and the entitled
 * item, reports fulfilment, then calls onSuccess. A restore pages through purchase updates,
 * collecting entitlements in restored until the last page. A request that does not succeed ends in
 * failed, which shows the error and calls onFailed.
 */
package jp.syronor.billing;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Billing through the Amazon Appstore (market 3). The activity registers this listener and asks
 * for the user data; the answers come back through the PurchasingListener methods.
 */
public class AmazonBillingObserver extends BillingObserverBase implements PurchasingListener {

    /** Entitled items gathered over the pages of a restore. */
    private final List<String> restored = new ArrayList<String>();

    public AmazonBillingObserver(SyronorBillingBaseActivity activity) {
        super(activity);
    }

    @Override
    public void initializeBilling() {
        // The item data is asked for once the user data has come (onUserDataResponse).
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        Log.d(TAG, "onUserDataResponse " + response.getRequestStatus());
        switch (response.getRequestStatus()) {
        case SUCCESSFUL:
            // A set, so a code listed twice in skuList is requested only once.
            Set<String> skus = new HashSet<String>();
            for (SyronorSku s : activity.skuList) {
                skus.add(s.itemCode);
            }
            PurchasingService.getProductData(skus);
            break;
        default:
            requestFailed(response.getRequestStatus());
            break;
        }
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        Log.d(TAG, "onProductDataResponse " + response.getRequestStatus());
        switch (response.getRequestStatus()) {
        case SUCCESSFUL:
            Map<String, Product> products = response.getProductData();
            for (SyronorSku s : activity.skuList) {
                Product p = products.get(s.itemCode);
                // An item is sold only if Amazon returned data for it and did not list it as
                // unavailable; otherwise isValid becomes false and its other fields keep their
                // earlier values.
                if (p != null && !response.getUnavailableSkus().contains(s.itemCode)) {
                    s.priceString = p.getPrice();
                    s.title = p.getTitle();
                } else {
                    s.isValid = false;
                }
            }
            activity.showBillingList();
            break;
        default:
            requestFailed(response.getRequestStatus());
            break;
        }
    }

    @Override
    public void startBilling(String itemCode) {
        PurchasingService.purchase(itemCode);
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        Log.d(TAG, "onPurchaseResponse " + response.getRequestStatus());
        switch (response.getRequestStatus()) {
        case SUCCESSFUL:
            Receipt receipt = response.getReceipt();
            String sku = receipt.getSku();
            SyronorSku s = activity.getSkuItem(sku);
            // An unknown SKU credits 0 points but is still recorded as owned and reported as a
            // success.
            int points = s != null ? s.point : 0;
            SyronorBilling.appendPoint(points, activity);
            // The same amount goes to both the total and the monthly counters.
            SyronorBilling.appendMonthlyPoint(points, activity);
            SyronorBilling.appendEntitledItem(new String[] { sku }, activity);
            // Fulfilment is reported only after the points and the item are saved locally.
            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
            activity.onSuccess(sku);
            break;
        case ALREADY_PURCHASED:
            failed("BILLINGERROR_ITEM_ALREADY_OWNED");
            break;
        case INVALID_SKU:
            failed("BILLINGERROR_RESULT_ITEM_UNAVAILABLE");
            break;
        case NOT_SUPPORTED:
            failed("BILLINGERROR_NOTSUPPORTED");
            break;
        // Every other status, FAILED included, is handled as a cancel: a cancel code, then
        // onCancelled with an empty SKU.
        default:
            // Amazon answers FAILED when the user backs out; its own screen has told the user.
            activity.handleBillingError("BILLINGERROR_USER_CANCELED");
            activity.onCancelled("");
            break;
        }
    }

    @Override
    public void startRestore() {
        // Cleared first so a second restore does not report items from an earlier one.
        restored.clear();
        // true asks for the full history from the start; later pages pass false to continue from
        // where the last one stopped.
        PurchasingService.getPurchaseUpdates(true);
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        Log.d(TAG, "onPurchaseUpdatesResponse " + response.getRequestStatus());
        switch (response.getRequestStatus()) {
        case SUCCESSFUL:
            for (Receipt receipt : response.getReceipts()) {
                // Only non-cancelled ENTITLED receipts count; consumable and subscription receipts
                // are skipped.
                if (receipt.getProductType() == ProductType.ENTITLED && !receipt.isCanceled()) {
                    restored.add(receipt.getSku());
                }
            }
            // Results are handed on only after the last page, so onSuccess is called once with the
            // items from every page.
            if (response.hasMore()) {
                PurchasingService.getPurchaseUpdates(false);
            } else if (restored.isEmpty()) {
                // Nothing owned gives NOTPAY through handleBillingError alone; neither onSuccess
                // nor onFailed is called.
                activity.handleBillingError("NOTPAY");
            } else {
                String[] items = restored.toArray(new String[restored.size()]);
                SyronorBilling.appendEntitledItem(items, activity);
                // Items are joined by commas; for example, SKUs a and b give "a,b".
                activity.onSuccess(TextUtils.join(",", items));
            }
            break;
        default:
            requestFailed(response.getRequestStatus());
            break;
        }
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** A request the store did not answer: NOT_SUPPORTED, or the service unavailable. */
    private void requestFailed(Enum<?> status) {
        // Compared by name because the user-data, product-data and purchase-updates statuses are
        // different enum types. Any status other than NOT_SUPPORTED, FAILED included, counts as
        // service unavailable.
        failed("NOT_SUPPORTED".equals(status.name()) ? "BILLINGERROR_NOTSUPPORTED"
                : "BILLINGERROR_RESULT_SERVICE_UNAVAILABLE");
    }

    /** Shows the error for the code and tells the game. */
    private void failed(String err_code) {
        activity.handleBillingError(err_code);
        activity.onFailed(err_code);
    }
}
