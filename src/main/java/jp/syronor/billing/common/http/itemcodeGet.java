/*
 * Fetches the item list through HttpUtil.getAsync, with the package name as p_name, and on the UI
 * thread parses the answer into parallel arrays handed to overridable hooks. The base hooks do
 * nothing, so a subclass must override them to use the result.
 */
package jp.syronor.billing.common.http;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;

import jp.syronor.billing.HttpUtil;

/**
 * Gets the Syronor store's item list (code, price, points of each item) for this package.
 * Subclasses override itemList, itemPointList and itemListError to receive it.
 */
public class itemcodeGet {

    private static final String ITEM_LIST_URL = "http://store.example/billing/item_list.php";

    private final Activity activity;

    public itemcodeGet(Activity activity) {
        this.activity = activity;
    }

    /**
     * Asks the server. An answer "OK|code,price,points;..." gives itemList then itemPointList;
     * "ERR|code" gives itemListError(code), and no answer itemListError("NOTACCESS").
     */
    public void listGet_start() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("p_name", activity.getPackageName());

        HttpUtil.getAsync(activity, new HttpUtil.HttpCallback() {
            @Override
            public void callback(HttpUtil.HttpResult result) {
                String body = result.body;
                // A failed request or an error status reports NOTACCESS before the body is read,
                // since that body may then be a status line or exception text.
                if (!result.result) {
                    itemListError("NOTACCESS");
                } else if (body.startsWith("OK|")) {
                    ArrayList<String[]> items = new ArrayList<String[]>();
                    // Empty entries are dropped, so a trailing ";" adds no item. For example,
                    // "OK|a,100,10;b,200,25;" gives codelist {a,b}, pay {100,200} and point
                    // {10,25}.
                    for (String entry : body.substring(3).split(";")) {
                        if (entry.length() > 0) {
                            items.add(entry.split(","));
                        }
                    }

                    int itemCnt = items.size();
                    String[] codelist = new String[itemCnt];
                    int[] pay = new int[itemCnt];
                    int[] point = new int[itemCnt];
                    for (int i = 0; i < itemCnt; i++) {
                        String[] item = items.get(i);
                        codelist[i] = item[0];
                        pay[i] = Integer.parseInt(item[1]);
                        point[i] = Integer.parseInt(item[2]);
                    }

                    // Both hooks get the same array objects, so a change one makes to them is seen
                    // by the other.
                    itemList(itemCnt, codelist, pay, point);
                    itemPointList(itemCnt, codelist, pay, point);
                } else if (body.startsWith("ERR|")) {
                    // The text after ERR| is passed on as the code; for example, "ERR|X" gives
                    // itemListError("X").
                    itemListError(body.substring(4));
                } else {
                    // A success status with an unknown prefix is handled like no answer.
                    itemListError("NOTACCESS");
                }
            }
        }, ITEM_LIST_URL, null, params);
    }

    /** The items with their prices and points. */
    public void itemList(int itemCnt, String[] codelist, int[] pay, int[] point) {
    }

    /** Called after itemList with the same items. */
    public void itemPointList(int itemCnt, String[] codelist, int[] pay, int[] point) {
    }

    /** The list could not be had. */
    public void itemListError(String err_code) {
    }
}
