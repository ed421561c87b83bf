// Stand-in for the Play billing service: it answers unpaid. Billing is supported, it owns no product unless a
// test's own call to addOwnedProduct says so, and its buy intent opens a screen that can take no payment.
// Nothing in the app registers it; a test hands it to Robolectric for the billing service's bind intent.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class UnpaidBillingService extends IInAppBillingService.Stub
{
    private final Context context;
    private final ArrayList<String> ownedProducts = new ArrayList<String>();

    public UnpaidBillingService(Context context)
    {
        this.context = context;
    }

    public void addOwnedProduct(String productId)
    {
        ownedProducts.add("{\"productId\":\"" + productId + "\",\"purchaseToken\":\"token-" + productId + "\"}");
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type)
    {
        return 0;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
    {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(ownedProducts));
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
    {
        Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buyScreen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }
}
