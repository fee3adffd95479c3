// Stand-in for Google Play billing, which cannot be had here; it always answers unpaid (only tests set it to paid).
package com.syvetor.swindr.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for Google Play billing, which cannot be had here: every purchase comes back unpaid.
 * Only test code sets {@link #paid}; then a purchase answers as Play does, with its purchase data
 * (JSON naming productId and the order) and a signature.
 */
public class GooglePlayBilling {

    public static boolean paid = false;

    /** The purchase data and signature of the paid order trx_id, or null when it was not paid. */
    public static String[] purchase(String productId, String trx_id) {
        if (!paid) return null;
        try {
            return new String[]{new JSONObject().put("productId", productId).put("orderId", trx_id)
                    .put("purchaseState", 0).toString(), "stand-in"};
        } catch (JSONException e) {
            return null;
        }
    }
}
