/*
 * Parses the purchase JSON returned by the billing service and keeps its product id and purchase
 * token.
 */
package com.brivovio.calculator;

import org.json.JSONException;
import org.json.JSONObject;

// a purchase as the billing service reports it in INAPP_PURCHASE_DATA
public class Purchase
{
    private final String sku;
    private final String token;

    /**
     * Throws JSONException when the text is not a JSON object or lacks either key.
     */
    public Purchase(String purchaseData) throws JSONException
    {
        JSONObject object = new JSONObject(purchaseData);
        sku = object.getString("productId");
        token = object.getString("purchaseToken");
    }

    public String getSku()
    {
        return sku;
    }

    public String getToken()
    {
        return token;
    }
}
