/*
 * Plain data holder for one purchasable item: its code and title, the price and point values that
 * TeikokuBillingObserver fills in from the server list, and flags for availability.
 */
package jp.syronor.billing;

import android.graphics.drawable.Drawable;

public class SyronorSku {
    public String itemCode;
    public int type;
    public String title;
    public String itemDetail;
    public double price;
    public String priceString;
    public int point = 0;
    public String pointString;
    /**
     * Reason codes for an unavailable item, numbered 2 to 5.
     */
    protected static final int SKU_NOT_AVAILABLE_ALREADY_OWNED = 4;
    protected static final int SKU_NOT_AVAILABLE_OVER_POINT = 2;
    protected static final int SKU_NOT_AVAILABLE_OVER_LIMIT = 3;
    protected static final int SKU_NOT_AVAILABLE_INVALID = 5;
    /**
     * Defaults to true; TeikokuBillingObserver sets it to false when the code is missing from the
     * server list.
     */
    public boolean isAvailable = true;
    public boolean isValid = true;
    public Drawable iconImage;

    public SyronorSku(){}

    public SyronorSku(String itemCode, String title, int point) {
        this.itemCode = itemCode;
        this.title = title;
        this.point = point;
    }
}
