/*
 * The contract between SyronorBillingBaseActivity and one market's billing: listing items, buying,
 * restoring, and two lifecycle hooks that the observers here leave empty.
 */
package jp.syronor.billing;

import android.content.Intent;

/**
 * What SyronorBillingBaseActivity asks of a market's billing: one implementation per market.
 */
public interface ISyronorBillingObserver {

    /** Gets the item data of the market, then calls activity.showBillingList(). */
    public void initializeBilling();

    /** Buys one item. */
    public void startBilling(String itemCode);

    /** Hands on the items already bought. */
    public void startRestore();

    public void onResume();

    public void onActivityResult(int requestCode, int resultCode, Intent data);
}
