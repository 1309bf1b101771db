/*
 * Runs a purchase through a payment page in the browser, then asks a server what was paid and
 * passes the answer to overridable hooks. start_Billing marks a purchase as pending and opens the
 * page with the package name, item code and purchase ID as query parameters. A later payInfo sends
 * the package name, purchase ID and download response, and sorts the reply into item_Get,
 * notBilling or biillingError. http_flag is raised while that reply is awaited and lowered before
 * any hook runs.
 */
package jp.syronor.billing.teikoku;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;

import jp.syronor.billing.HttpUtil;

/**
 * Payment in the Syronor store: the payment page opens in the browser, and the result is asked
 * of the server when the screen comes back. Subclasses override item_Get, notBilling and
 * biillingError to receive it.
 */
public class BillingMain_syronor {

    private static final String PAY_URL = "http://store.example/billing/pay.php";
    private static final String PAY_INFO_URL = "http://store.example/billing/pay_info.php";

    /** true while a request to the server is out */
    public boolean http_flag = false;

    /**
     * Fixed at construction. purchaseId is sent as "pid" both in the payment URL and in payInfo's
     * request, which is how the server can tie the two together.
     */
    private final Activity activity;
    private final String dlResponse;
    private final String purchaseId;

    /** Set by start_Billing; until then there is no purchase to ask about. */
    private boolean pending = false;

    public BillingMain_syronor(Activity activity, String dlResponse, String purchaseId) {
        this.activity = activity;
        this.dlResponse = dlResponse;
        this.purchaseId = purchaseId;
    }

    /**
     * Opens the payment page for the item in the browser. "" asks for the items already paid.
     */
    public void start_Billing(String itemCode) {
        // Set before the browser opens, so a payInfo run when the screen comes back goes ahead
        // instead of returning at once. Nothing clears it again, so every later payInfo also asks.
        pending = true;
        Uri uri = Uri.parse(PAY_URL).buildUpon()
                .appendQueryParameter("p_name", activity.getPackageName())
                .appendQueryParameter("item", itemCode)
                .appendQueryParameter("pid", purchaseId)
                .build();
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Asks the server what was paid for this purchase ID since the saved download response.
     * Does nothing before start_Billing.
     */
    public void payInfo() {
        if (!pending) {
            return;
        }
        // Lowered at the top of the callback whatever the outcome, so a hook that checks http_flag
        // already sees the request as finished.
        http_flag = true;

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("p_name", activity.getPackageName());
        params.put("pid", purchaseId);
        params.put("dl", dlResponse);

        HttpUtil.getAsync(activity, new HttpUtil.HttpCallback() {
            @Override
            public void callback(HttpUtil.HttpResult result) {
                http_flag = false;
                String body = result.body;
                // A failed transfer and an unrecognised body (the last branch) both report
                // "NOTACCESS", so subclasses get one code for both cases.
                if (!result.result) {
                    biillingError("NOTACCESS");
                } else if (body.equals("NOTPAY")) {
                    notBilling();
                } else if (body.startsWith("OK|")) {
                    // OK|points|codes|new dl response|flag codes
                    String[] r = body.split("\\|", -1);
                    item_Get(Integer.parseInt(r[1]), list(r[2]), r[3], list(r[4]));
                } else if (body.startsWith("ERR|")) {
                    // Drops the four characters of "ERR|", so "ERR|SUSPENSION" reaches the hook as
                    // "SUSPENSION".
                    biillingError(body.substring(4));
                } else {
                    biillingError("NOTACCESS");
                }
            }
        }, PAY_INFO_URL, null, params);
    }

    /**
     * String.split on "" returns one empty element, so empty input is handled apart and gives no
     * codes. "a,b" gives two codes.
     */
    private static String[] list(String s) {
        return s.length() == 0 ? new String[0] : s.split(",");
    }

    /**
     * Items were paid.
     *
     * @param points	the sum of their points
     * @param dlitem	their codes
     * @param dlrespons	the download response to save for the next request
     * @param flagitem	the codes of those with no points
     */
    public void item_Get(int points, String[] dlitem, String dlrespons, String[] flagitem) {
    }

    /** Nothing was paid. */
    public void notBilling() {
    }

    /** The server refused or did not answer (NOTACCESS). */
    public void biillingError(String err_code) {
    }
}
