/*
 * Stand-in for Google Play in-app billing, which is not served here. Product details come from
 * the catalog play_catalog.txt next to this class (code|price string|title). A purchase answers
 * RESULT_USER_CANCELED and nothing is owned, unless a test calls setPurchase(code): then buying
 * that code answers RESULT_OK and getPurchases() lists it, until clear().
 */
package com.android.vending.billing;

import android.content.Context;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PlayBilling {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_SERVICE_UNAVAILABLE = 2;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_DEVELOPER_ERROR = 5;
    public static final int RESULT_ERROR = 6;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    private static final Set<String> purchased = new LinkedHashSet<String>();

    private final Handler handler;

    public static class ProductDetails {
        public final String sku;
        public final String price;
        public final String title;

        ProductDetails(String sku, String price, String title) {
            this.sku = sku;
            this.price = price;
            this.title = title;
        }
    }

    public interface PurchaseListener {
        /** Called on the main thread; response is one of RESULT_*. */
        public void onPurchaseFinished(int response, String sku);
    }

    public PlayBilling(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    /**
     * Details of the codes the catalog knows; codes it lacks are left out of the map.
     */
    public Map<String, ProductDetails> getProductDetails(List<String> skus) {
        Map<String, ProductDetails> catalog = readCatalog();
        Map<String, ProductDetails> details = new HashMap<String, ProductDetails>();
        for (String sku : skus) {
            if (catalog.containsKey(sku)) {
                details.put(sku, catalog.get(sku));
            }
        }
        return details;
    }

    /**
     * Buys one item; the answer is posted to the main thread.
     */
    public void purchase(final String sku, final PurchaseListener listener) {
        final int response;
        if (!readCatalog().containsKey(sku)) {
            response = RESULT_ITEM_UNAVAILABLE;
        } else if (isPurchased(sku)) {
            response = RESULT_OK;
        } else {
            response = RESULT_USER_CANCELED;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(response, sku);
            }
        });
    }

    /**
     * The codes owned by the user.
     */
    public List<String> getPurchases() {
        synchronized (purchased) {
            return new ArrayList<String>(purchased);
        }
    }

    /** Test hook: the user has paid for code. */
    public static void setPurchase(String sku) {
        synchronized (purchased) {
            purchased.add(sku);
        }
    }

    /** Test hook: nothing is paid any more. */
    public static void clear() {
        synchronized (purchased) {
            purchased.clear();
        }
    }

    private static boolean isPurchased(String sku) {
        synchronized (purchased) {
            return purchased.contains(sku);
        }
    }

    private static Map<String, ProductDetails> readCatalog() {
        Map<String, ProductDetails> catalog = new HashMap<String, ProductDetails>();
        InputStream in = PlayBilling.class.getResourceAsStream("play_catalog.txt");
        if (in == null) {
            return catalog;
        }
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\\|");
                catalog.put(f[0], new ProductDetails(f[0], f[1], f[2]));
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return catalog;
    }
}
