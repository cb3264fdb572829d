/*
 * Robolectric tests that use AppDriver to take a fresh install to the map through the servers of
 * stubs and then check what the app does when no ad is ever served. Drawer entries and the update
 * screen open store pages, with a web fallback when no app handles the store link. Interstitial
 * and native requests are counted from the app's "Ads" log. A place page's ad slot keeps the app's
 * own promotion.
 */
package com.beldario.appid0;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldario.appid0.activities.SplashActivity;
import com.beldario.appid0.activities.UpdateActivity;
import com.beldario.appid0.map_module.contact_page.NormalContactPageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J20 cross-promotion and ads. The ad service stand-in serves no ad: the app's no-ad paths hold.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsJobsTest {

    private final AppDriver driver = new AppDriver();

    @Test
    public void drawerAndUpdateScreenOpenStorePages() throws Exception {
        // installRegion follows the app from the launcher to the map screen and returns it.
        Activity map = driver.servers().installRegion("Lindenfeld");
        assertEquals("market://details?id=com.beldario.cityguides", tapInDrawer(map, "City Guides").getDataString());
        assertEquals("market://details?id=com.beldario.tripplanner", tapInDrawer(map, "Trip Planner").getDataString());

        // No store app on the device: the store's web page opens in the browser.
        shadowOf(driver.app).checkActivities(true);
        // With checkActivities on, starting an intent no activity resolves fails, so the store
        // link finds nothing and the app falls back to the http address, which this registered
        // browser accepts.
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        shadowOf(driver.app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(driver.app.getPackageManager()).addIntentFilterForActivity(browser, web);
        assertEquals("http://play.google.com/store/apps/details?id=com.inicall.myhotels", tapInDrawer(map, "Hotels").getDataString());

        // The invitation to the standalone app: "Update" opens its store page and is remembered.
        UpdateActivity update = driver.start(UpdateActivity.class, new Intent());
        // click returns false when no view shows the text, so each assertion also checks that the
        // button is on screen.
        assertTrue(driver.click(update, "Update"));
        assertEquals("http://play.google.com/store/apps/details?id=com.beldario.appid0",
                shadowOf(driver.app).getNextStartedActivity().getDataString());
        // The Update tap is stored in default shared preferences under renewClickedPref.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(driver.app).getBoolean(UpdateActivity.renewClickedPref, false));
        assertTrue(driver.click(update, "Open"));
        assertEquals(SplashActivity.class.getName(), shadowOf(driver.app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(update.isFinishing());
        // A fresh screen is started so that Close is tested on its own.
        update = driver.start(UpdateActivity.class, new Intent());
        assertTrue(driver.click(update, "Close"));
        assertTrue(update.isFinishing());
    }

    @Test
    public void everyFifthScreenAsksForAnInterstitialThatNeverComes() throws Exception {
        Activity map = driver.servers().installRegion("Lindenfeld");
        // The log count is cumulative for the test; the trailing space keeps other messages that
        // merely start with "banner" out of it.
        assertEquals(1, adRequests("banner "));
        assertTrue(map.findViewById(R.id.open_gl_ads_container).isShown());
        for (int i = 1; i <= 6; i++) {
            Intent about = tapInDrawer(map, "About");
            // Starts whatever activity the About entry asked for, found by class name from the
            // intent.
            Activity screen = driver.start(Class.forName(about.getComponent().getClassName()).asSubclass(Activity.class), about);
            driver.settle();
            // Counts are cumulative: 0 for screens 1 to 4 and 1 for screens 5 and 6, so the fifth
            // screen makes the only request.
            assertEquals("screen " + i, i >= 5 ? 1 : 0, adRequests("interstitial for unit ca-app-pub-0000000000000000/1000000001"));
            // Each screen is finished before the next drawer tap, so the map is the screen tapped
            // again.
            screen.finish();
        }
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(driver.app).getInt("ads_counter", 0));
        // A request that got no ad must leave no "not shown" entry in the log.
        assertEquals("no interstitial shown", 0, adRequests("interstitial for unit ca-app-pub-0000000000000000/1000000001 not shown"));
    }

    @Test
    public void nativeAdSlotOfAPlaceKeepsTheAppsOwnPromo() throws Exception {
        driver.servers().installRegion("Lindenfeld");
        NormalContactPageActivity pages = driver.start(NormalContactPageActivity.class,
                new Intent().putExtra("map_id", "203").putExtra("id", 1));
        driver.settle();
        // At least one native request, not an exact count.
        assertTrue(adRequests("native ") > 0);
        ViewGroup slot = pages.findViewById(R.id.contact_page_fragment_ads);
        assertTrue(slot.isShown());
        // A single child, the promotion the app put in the slot.
        assertEquals(1, slot.getChildCount());
        String promo = ((TextView) slot.findViewById(R.id.pop_up_item_title)).getText().toString();
        // The title is one of the app's own promotions: one of the two named apps or a title
        // ending in " guide".
        assertTrue(promo, promo.equals("Trip Planner") || promo.equals("City Guides") || promo.endsWith(" guide"));
    }

    private int adRequests(String prefix) {
        int n = 0;
        // Counts every log entry under the "Ads" tag whose message starts with the prefix.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ads")) if (item.msg.startsWith(prefix)) n++;
        return n;
    }

    /** Taps the drawer item and returns what the app started. */
    private Intent tapInDrawer(Activity activity, String text) throws Exception {
        // The text is the assertion message, so a failed tap names the missing item.
        assertTrue(text, driver.tapInDrawer(activity, text));
        return shadowOf(driver.app).getNextStartedActivity();
    }
}
