/*
 * Drives the premium purchase flows through the app's own screens: the map screen's drawer, the
 * sale screen, and the billing screen reached from the settings drawer. When no store is bound,
 * the tests expect buying to end in the billing error dialog, with the preference keyed by the
 * product id left at 0. With PaidStore registered through the shadow application, the app lists a
 * purchase and receives a buy intent. Each test checks that preference, the latest dialog's
 * message, and which drawer items and ad container the map screen shows or hides afterwards.
 */
package com.beldario.appid0;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;

import com.android.vending.billing.IInAppBillingService;
import com.beldario.appid0.billing.BillingActivity;
import com.beldario.appid0.preferences.SettingsActivity;
import com.beldario.appid0.sale.SaleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J16 purchase of premium (offline map access) and its restore, against the billing stand-in,
 * which answers unpaid. Only here, in test code, a store that has the user's purchase is bound.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseJobsTest {

    /**
     * Product id of premium; the tests also read the purchase state under this same key in the
     * default shared preferences, expecting 1 when bought and 0 when not.
     */
    private static final String SKU = "offline_map_access";
    /**
     * Each test gets its own driver, whose app field is the application under test and whose
     * helpers start screens, settle pending work and tap views.
     */
    private final AppDriver driver = new AppDriver();

    /**
     * Unpaid path: the drawer's Premium dialog is confirmed, the buy fails with the billing error,
     * and the map screen keeps the Premium item and ads while hiding the have-premium item.
     */
    @Test
    public void drawerPremiumBuyFailsAndTheAppStaysUnpaid() throws Exception {
        Activity map = driver.servers().installRegion("Lindenfeld");
        assertTrue(driver.tapInDrawer(map, "Premium"));
        assertEquals("Premium. You get: no ads, offline search, offline routing.", message());
        answer(DialogInterface.BUTTON_POSITIVE);
        // Settling lets the billing work the confirm started finish, so the latest dialog is the
        // one the buy produced.
        driver.settle();
        assertEquals("Billing error!", message());
        // The default here is 0; the later read with default -1 tells an absent key from a stored
        // 0.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(driver.app).getInt(SKU, 0));
        assertTrue(item(map, R.id.nav_premium).isVisible());
        assertFalse(item(map, R.id.nav_premium_have).isVisible());
        assertTrue(map.findViewById(R.id.open_gl_ads_container).isShown());

        // The sale screen: its restore finds no purchase, its buy fails and closing the error closes it.
        SaleActivity sale = driver.start(SaleActivity.class, new Intent());
        driver.settle();
        // Starting the sale screen runs its restore; contains() shows the key was written even
        // though no purchase was found, and the -1 read below shows the value is 0.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(driver.app).contains(SKU));
        sale.findViewById(R.id.sale_button).performClick();
        driver.settle();
        assertEquals("Billing error!", message());
        answer(DialogInterface.BUTTON_POSITIVE);
        // Confirming the error dialog is what finishes the sale screen.
        assertTrue(sale.isFinishing());
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(driver.app).getInt(SKU, -1));
    }

    /**
     * Paid path: the store is registered before the map screen starts, so any bind the app makes
     * afterwards reaches PaidStore.
     */
    @Test
    public void storePurchaseUnlocksPremiumOnTheMapScreen() throws Exception {
        bindStore(new PaidStore());
        Activity map = driver.servers().installRegion("Lindenfeld");
        assertTrue(driver.tapInDrawer(map, "Premium"));
        answer(DialogInterface.BUTTON_POSITIVE);
        driver.settle();
        // The app starts the store's buy screen from the PendingIntent that getBuyIntent returned;
        // the shadow only records that request, so the test answers it by hand below.
        ShadowActivity.IntentSenderRequest buy = shadowOf(map).getLastIntentSenderRequest();
        assertNotNull("store's buy screen started", buy);
        assertEquals(1001, buy.requestCode);

        // The store's buy screen answers with the purchase.
        shadowOf(map).callOnActivityResult(1001, Activity.RESULT_OK,
                new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase(SKU)));
        // The hand-made result carries response code 0 and the purchase JSON; the app must then
        // report premium, store 1 under the product key, swap the two drawer items and hide the ad
        // container.
        assertEquals("Now you have premium!", message());
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(driver.app).getInt(SKU, 0));
        assertFalse(item(map, R.id.nav_premium).isVisible());
        assertTrue(item(map, R.id.nav_premium_have).isVisible());
        assertFalse(map.findViewById(R.id.open_gl_ads_container).isShown());
    }

    /**
     * Restore path: the settings drawer starts BillingActivity with from=drawer, and once it
     * settles the preference already reads 1, before any dialog has been answered.
     */
    @Test
    public void premiumScreenRestoresAnEarlierPurchase() throws Exception {
        bindStore(new PaidStore());
        Activity map = driver.servers().installRegion("Lindenfeld");
        assertTrue(driver.tapInDrawer(map, "Settings"));
        SettingsActivity settings = driver.start(SettingsActivity.class, shadowOf(driver.app).getNextStartedActivity());
        assertTrue(driver.tapInDrawer(settings, "Premium"));
        Intent premium = shadowOf(driver.app).getNextStartedActivity();
        assertEquals("drawer", premium.getStringExtra("from"));
        BillingActivity billing = driver.start(BillingActivity.class, premium);
        driver.settle();
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(driver.app).getInt(SKU, 0));
        // Two dialogs follow: the first is confirmed, the second says premium is already owned,
        // and confirming that one finishes the billing screen.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("You already have premium.", message());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(billing.isFinishing());
    }

    /**
     * Looks up a drawer menu item by id, so its visibility can be checked without opening the
     * drawer.
     */
    private static android.view.MenuItem item(Activity activity, int id) {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(id);
    }

    /**
     * Reads the message of the most recent dialog even if it has closed; answer() is the helper
     * that checks a dialog is still showing.
     */
    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Taps a button of the dialog on screen. */
    private static void answer(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(which).performClick();
        // Running the main looper delivers the work the click posted, so the next dialog or finish
        // is in place for the following assertion.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Registers the stub for an intent with the billing bind action and the store package, so a
     * matching bindService from the app connects to it under that component name.
     */
    private void bindStore(IInAppBillingService.Stub store) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(driver.app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), store);
    }

    /**
     * One purchase JSON for this package and the given product with purchaseState 0; getPurchases
     * and the buy result both use it, so restore and buy present the same purchase.
     */
    private static String purchase(String sku) {
        return "{\"packageName\":\"com.beldario.appid0\",\"productId\":\"" + sku + "\",\"purchaseState\":0}";
    }

    /** A store where the user has bought premium: it lists the purchase and offers its buy screen. */
    private class PaidStore extends IInAppBillingService.Stub {
        /**
         * No product details are offered; the flows above pass without them.
         */
        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
            return new Bundle();
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            // Lists one owned item with response code 0; the three lists run in parallel, index 0
            // of each describing the same purchase, and the signature list holds one entry to keep
            // the lengths equal.
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(Arrays.asList(SKU)));
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Arrays.asList(purchase(SKU))));
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Arrays.asList("")));
            return b;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            // Answers with response code 0 and an immutable PendingIntent for a purchase action
            // carrying the sku; the app starts it as the buy screen, which
            // storePurchaseUnlocksPremiumOnTheMapScreen then answers.
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(driver.app, 0,
                    new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE));
            return b;
        }
    }
}
