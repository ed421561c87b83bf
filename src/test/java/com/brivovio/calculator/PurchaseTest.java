/*
 * Exercises the remove-ads menu against a test billing service that Robolectric binds for the
 * billing intent, plus the more-apps menu and the stored paid flag. Each case checks the banner
 * and the purchasedFlag preference.
 */
package com.brivovio.calculator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import com.android.vending.billing.UnpaidBillingService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PurchaseTest extends ActivityTest
{
    private UnpaidBillingService registerBillingService()
    {
        UnpaidBillingService service = new UnpaidBillingService(RuntimeEnvironment.getApplication());
        // Registered for the same action and package that startSetup binds, so its bindService
        // call reaches this service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"), service);
        return service;
    }

    private int adVisibility()
    {
        return activity.findViewById(R.id.adView).getVisibility();
    }

    @Test
    public void removeAdsFailsWithoutTheBillingService()
    {
        launch();
        // With no service registered the purchase cannot start, so the failure message shows and
        // the banner stays.
        shadowOf(activity).clickMenuItem(R.id.noads);
        assertEquals(activity.getString(R.string.ma_purchasefailed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.VISIBLE, adVisibility());
    }

    @Test
    public void unpaidPurchaseFlowLeavesTheAds()
    {
        registerBillingService();
        launch();
        shadowOf(activity).clickMenuItem(R.id.noads);
        // The buy screen is started with request code 1001, and the results below must carry that
        // code to be matched.
        assertEquals(1001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // A cancelled result ends the first flow, so the second menu click starts a new one.
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_CANCELED, null);

        shadowOf(activity).clickMenuItem(R.id.noads);
        // An OK result whose signature is not expected to verify against the app's key leaves
        // purchasedFlag at 0 and the banner shown.
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK, new Intent()
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"calc_noads\",\"purchaseToken\":\"t\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl"));
        idle();
        assertEquals(0, calDB().getInt("purchasedFlag", 0));
        assertEquals(View.VISIBLE, adVisibility());
    }

    @Test
    public void ownedNoAdsIsRestoredAtStart()
    {
        // An owned calc_noads product found at start hides the banner, stores purchasedFlag 1 and
        // makes the menu answer with a toast.
        registerBillingService().addOwnedProduct("calc_noads");
        launch();
        assertEquals(View.GONE, adVisibility());
        assertEquals(1, calDB().getInt("purchasedFlag", 0));
        shadowOf(activity).clickMenuItem(R.id.noads);
        assertEquals(activity.getString(R.string.ma_alreadypurchased), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void moreAppsOpensTheBrowser()
    {
        launch();
        shadowOf(activity).clickMenuItem(R.id.brivovio);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(activity.getString(R.string.mm_brivovio_url), intent.getDataString());
    }

    @Test
    public void bannerIsGoneWhenAlreadyPaid()
    {
        // A stored NoAds value of YES hides the banner without the billing service and also sets
        // purchasedFlag to 1.
        calDB().edit().putString("NoAds", "YES").commit();
        launch();
        assertEquals(View.GONE, adVisibility());
        assertEquals(1, calDB().getInt("purchasedFlag", 0));
    }
}
