/*
 * Wraps the in-app billing service for buying one product at a time. startSetup binds the service,
 * keeps the bound interface in a field and reports through an InventoryListener whether in-app
 * billing is supported. launchPurchaseFlow needs that interface: it gets a buy intent, stores the
 * request code and listener, and starts the buy screen. The activity must then pass its result
 * into handleActivityResult, which checks the RSA signature of the returned purchase data before
 * it gives a Purchase to the listener.
 */
package com.brivovio.calculator;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

// in-app billing (version 3) over the Play billing service
public class BillingHelper
{
    /**
     * Receives the setup outcome: response 0 when the service said in-app billing is supported,
     * any other value otherwise.
     */
    public interface InventoryListener
    {
        void onFinished(BillingResult result);
    }

    /**
     * Receives the end of a purchase flow; the Purchase argument is null for every outcome except
     * a verified purchase.
     */
    public interface PurchaseListener
    {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    private final Context context;
    private final String publicKey;
    /**
     * Null until onServiceConnected runs and again after a disconnect; launchPurchaseFlow then
     * throws inside its try block and reports "Purchase flow failed".
     */
    private IInAppBillingService service;
    private int purchaseRequestCode;
    private PurchaseListener purchaseListener;

    public BillingHelper(Context context, String base64PublicKey)
    {
        this.context = context;
        publicKey = base64PublicKey;
    }

    // bind the billing service and ask whether it sells in-app products
    public void startSetup(final InventoryListener listener)
    {
        ServiceConnection connection = new ServiceConnection()
        {
            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                service = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder)
            {
                service = IInAppBillingService.Stub.asInterface(binder);
                int response = 3;
                try {
                    if (service != null)
                        response = service.isBillingSupported(3, context.getPackageName(), "inapp");
                } catch (Exception e) {
                    response = 6;
                }
                listener.onFinished(new BillingResult(response, response == 0 ? "Billing set up" : "Billing unavailable"));
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // When binding cannot start, the listener is called right here, synchronously; otherwise
        // it is called later from onServiceConnected.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE))
            listener.onFinished(new BillingResult(3, "Billing service not found"));
    }

    // start the billing service's buy screen; its answer comes back through handleActivityResult
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener, String extraData)
    {
        try {
            Bundle buyIntentBundle = service.getBuyIntent(3, context.getPackageName(), sku, "inapp", extraData);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response != 0) {
                listener.onPurchaseFinished(new BillingResult(response, "No buy intent"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored before the buy screen starts, because handleActivityResult ignores any result
            // whose request code differs or that arrives while no listener is stored.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            // Clearing the listener stops a later activity result from being matched to a flow
            // that has already reported its failure.
            purchaseListener = null;
            listener.onPurchaseFinished(new BillingResult(6, "Purchase flow failed"), null);
        }
    }

    // a purchase counts only when its data is signed with the app's public key
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode != purchaseRequestCode || purchaseListener == null)
            return false;
        PurchaseListener listener = purchaseListener;
        // Cleared before the listener runs, so each launched flow is reported once and a repeated
        // result returns false.
        purchaseListener = null;
        // A missing RESPONSE_CODE extra reads as 0, so only a non-OK result code, a null Intent or
        // an explicit non-zero code count as cancelled or failed.
        if (resultCode != Activity.RESULT_OK || data == null || data.getIntExtra("RESPONSE_CODE", 0) != 0) {
            listener.onPurchaseFinished(new BillingResult(1, "Purchase cancelled or failed"), null);
            return true;
        }
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        Purchase purchase = null;
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // getBytes uses the platform default charset; a null purchaseData or signature, or
            // JSON lacking productId or purchaseToken, throws and ends up in the catch.
            verifier.update(purchaseData.getBytes());
            if (verifier.verify(Base64.decode(signature, Base64.DEFAULT)))
                purchase = new Purchase(purchaseData);
        } catch (Exception e) {
            // missing data, no usable key or a bad signature
        }
        // purchase stays null both when verify returns false and when any step above throws.
        if (purchase == null)
            listener.onPurchaseFinished(new BillingResult(6, "Purchase not verified"), null);
        else
            listener.onPurchaseFinished(new BillingResult(0, "Purchase verified"), purchase);
        return true;
    }
}
