/*
 * Connects the Teikoku billing library to the activity. initializeBilling builds a
 * BillingMain_syronor and then asks itemcodeGet for the server item list, copying prices and
 * points onto activity.skuList. Purchase results come back through the overridden item_Get, which
 * shows a thanks toast, stores the response, rebuilds the billing object and credits points and
 * entitled items. onResume, startBilling and startRestore all use billingMainSyronor, so
 * initializeBilling must run first.
 */
package jp.syronor.billing;

import android.content.Intent;
import android.util.Log;

import java.util.HashSet;

import jp.syronor.billing.common.http.itemcodeGet;
import jp.syronor.billing.teikoku.BillingMain_syronor;

public class TeikokuBillingObserver extends BillingObserverBase  {

    private BillingMain_syronor billingMainSyronor;

    public TeikokuBillingObserver(SyronorBillingBaseActivity activity) {
        super(activity);
    }

    @Override
    public void initializeBilling() {
        createBillingMain();
        getItemList_syronor();
    }

    private String[] getItemList_syronor() {
        itemcodeGet iGet = new itemcodeGet(activity) {
            // Shared by both callbacks of this one request. SyronorSku defines no equals or
            // hashCode, so membership is by object identity, which holds because the same skuList
            // objects are added and checked.
            private final HashSet<SyronorSku> availItem = new HashSet<SyronorSku>();

            @Override
            public void itemPointList(int itemCnt, String[] codelist, int[] pay, int[] point) {
                // Each sku takes the pay and point of the first matching code; then every
                // unmatched sku is marked unavailable before the list is shown.
                for (SyronorSku s : activity.skuList) {
                    for (int i = 0; i < itemCnt; i++) {
                        if (s.itemCode.equals(codelist[i])) {
                            s.price = pay[i];
                            s.point = point[i];
                            availItem.add(s);
                            break;
                        }
                    }
                }

                for (SyronorSku s : activity.skuList) {
                    if (!availItem.contains(s)) {
                        s.isAvailable = false;
                    }
                }
                activity.showBillingList();
            }

            @Override
            public void itemListError(String err_code) {
                activity.showErrorDialog(activity.getString(R.string.kbt_error_failed_itemdata), true, "");
            }

            @Override
            public void itemList(int itemCnt, String[] codelist, int[] pay, int[] point) {
                for (int i = 0; i < itemCnt; i++) {
                    for (SyronorSku s : activity.skuList) {
                        if (s.itemCode.equals(codelist[i])) {
                            s.price = pay[i];
                            s.point = point[i];
                            availItem.add(s);
                            break;
                        }
                    }
                }
            }
        };
        iGet.listGet_start();
        // Always returns null, and initializeBilling ignores the result.
        return null;
    }

    private void createBillingMain() {
        Log.d(TAG, "PurchaseID=" + getPurchaseID(activity));
        billingMainSyronor = new BillingMain_syronor(activity, getDlResponse(), getPurchaseID(activity)) {
            @Override
            public void item_Get(int points, String[] dlitem, String dlrespons, String[] flagitem) {
                // The local handling runs before the library's own item_Get.
                handleItemGet(points, dlitem, dlrespons, flagitem);
                super.item_Get(points, dlitem, dlrespons, flagitem);
            }

            @Override
            public void biillingError(String err_code) {
                activity.handleBillingError(err_code);
                super.biillingError(err_code);
            }

            @Override
            public void notBilling() {
                // A not-billed result is reported as error code "NOTPAY".
                activity.handleBillingError("NOTPAY");
                super.notBilling();
            }
        };
    }

    protected void handleItemGet(int points, String[] dlitem, String dlrespons, String[] flagitem) {
        String message = activity.getString(R.string.kb_purchase_thanks);
        // For example, points 50 gives pointUnitFront, then "50", then pointUnit; this text is
        // appended only when points is above zero.
        String pointText = activity.pointUnitFront + points + activity.pointUnit;
        if (points > 0) {
            message += pointText + " " + activity.getString(R.string.kb_add_point);
        }
        activity.showToast(message);
        saveDlResponse(dlrespons);
        // Runs after saveDlResponse, so the new instance's getDlResponse call comes after the
        // stored response is updated.
        createBillingMain();
        // The same points are added to both the total and the monthly count.
        SyronorBilling.appendPoint(points, activity);
        SyronorBilling.appendMonthlyPoint(points, activity);
        SyronorBilling.appendEntitledItem(dlitem, activity);
        activity.onSuccess("");
    }

    @Override
    public void onResume() {
        // payInfo is skipped while http_flag is set.
        if (!billingMainSyronor.http_flag) {
            billingMainSyronor.payInfo();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void startBilling(String itemCode) {
        billingMainSyronor.start_Billing(itemCode);
    }

    @Override
    public void startRestore() {
        // Restore reuses start_Billing with an empty item code.
        billingMainSyronor.start_Billing("");
    }
}
