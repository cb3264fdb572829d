/*
 * Drives the rate prompt, the support mail and the main menu's promo offer on the map screen.
 * mapWithOfflineMap installs the region and downloads its offline map. openScreensUntilTheSeventh
 * opens About screens until the stored sub_activity_counter plus one is a multiple of seven, then
 * relaunches through the splash screen so the map screen comes up there. The sheet's buttons
 * decide what follows: five stars open the store page, two stars start a support mail, and later
 * keeps the ask flag at 0 so the sheet returns. The offer tests reopen the main menu, force the
 * random pop-up to a chosen item and check where each button leads.
 */
package com.beldario.appid0;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.TextView;

import com.beldario.appid0.activities.SearchGlActivity;
import com.beldario.appid0.directions.SinglePopUpFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J19 rate prompt and support mail: every seventh screen the app opens (online, with the offline
 * map on the device, rating not asked yet) the map screen offers the five-star sheet. The main
 * menu's offer opens the map screen with the promo pop-up.
 */
@RunWith(RobolectricTestRunner.class)
public class RatePromptJobsTest {

    private final AppDriver driver = new AppDriver();
    /**
     * The app's default shared preferences, read for the rate flag, the screen counter and the
     * premium key.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(driver.app);

    /**
     * Five stars: the sheet closes, is_need_ask_rate_app becomes 1, and the next started activity
     * opens the market details page for this package.
     */
    @Test
    public void seventhScreenAsksForARatingAndGoodStarsOpenTheStorePage() throws Exception {
        SearchGlActivity map = mapWithOfflineMap();
        assertFalse(sheetShown(map));
        map = openScreensUntilTheSeventh(map);
        // Passing texts(map) as the assertion message prints the screen's texts when the sheet is
        // missing.
        assertTrue(AppDriver.texts(map), sheetShown(map));
        map.findViewById(R.id.set_mark_5).performClick();
        driver.settle();
        assertFalse(sheetShown(map));
        assertEquals(1, prefs.getInt("is_need_ask_rate_app", 0));
        assertEquals("market://details?id=com.beldario.appid0", driver.next(map).getDataString());
    }

    @Test
    public void laterAsksAgainSevenScreensOnAndBadStarsWriteToSupport() throws Exception {
        // Later leaves the flag at 0, so a second pass to the next seventh screen shows the sheet
        // again; two stars then set the flag and start a send intent to support whose subject
        // carries the region id in braces.
        SearchGlActivity map = openScreensUntilTheSeventh(mapWithOfflineMap());
        map.findViewById(R.id.set_mark_later).performClick();
        driver.settle();
        assertFalse(sheetShown(map));
        assertEquals(0, prefs.getInt("is_need_ask_rate_app", 0));

        map = openScreensUntilTheSeventh(map);
        assertTrue(sheetShown(map));
        map.findViewById(R.id.set_mark_2).performClick();
        driver.settle();
        assertFalse(sheetShown(map));
        assertEquals(1, prefs.getInt("is_need_ask_rate_app", 0));
        Intent mail = driver.next(map);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"info@support.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("The app does not work correctly {101}", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // The drawer's support item writes the same mail.
        assertTrue(driver.tapInDrawer(map, "Support"));
        assertEquals("The app does not work correctly {101}", driver.next(map).getStringExtra(Intent.EXTRA_SUBJECT));

        // A device with no mail app: the item opens nothing and the map stays.
        shadowOf(driver.app).checkActivities(true);
        assertTrue(driver.tapInDrawer(map, "Support"));
        assertNull(driver.next(map));
        assertFalse(map.isFinishing());
    }

    /**
     * Three rounds through offer(): the Eastmere item's button opens that guide's store page, the
     * premium item's Buy ends in the billing error, and the Severograd item, dismissed with its
     * checkbox ticked, is not offered again.
     */
    @Test
    public void mainMenuOfferOpensThePromoPopUpWithTheConfigItemsAndThePremiumOffer() throws Exception {
        driver.servers().installRegion("Lindenfeld");
        SearchGlActivity map = offer();
        showPopUp(map, "Offline map and sights of Eastmere");
        map.findViewById(R.id.new_popup_button).performClick();
        driver.settle();
        assertFalse(popUpShown(map));
        assertEquals("market://details?id=com.example.guide.eastmere", driver.next(map).getDataString());

        map = offer();
        showPopUp(map, "Buy premium? You get: no ads, offline search, offline routing.");
        TextView buy = map.findViewById(R.id.new_popup_button);
        assertEquals("Buy", buy.getText().toString());
        buy.performClick();
        driver.settle();
        assertFalse(popUpShown(map));
        assertEquals("Billing error!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, prefs.getInt("offline_map_access", 0));

        map = offer();
        showPopUp(map, "Offline map and sights of Severograd");
        map.findViewById(R.id.new_popup_chk).performClick();
        map.findViewById(R.id.new_popup_close).performClick();
        driver.settle();
        assertFalse(popUpShown(map));
        // The static flag is cleared as in a fresh process, so the empty next proves the saved
        // choice, not the flag, holds the offer back.
        MainActivity.offlineActivityLaunched = false;
        assertNull("not offered again", driver.next(driver.start(MainActivity.class, new Intent())));
    }

    /** The guide's main menu, in a fresh process, offers the map screen. */
    private SearchGlActivity offer() throws Exception {
        // offlineActivityLaunched is static and outlives each screen in the same JVM; clearing it
        // lets the menu behave as in a fresh process.
        MainActivity.offlineActivityLaunched = false;
        MainActivity menu = driver.start(MainActivity.class, new Intent());
        Intent offer = driver.next(menu);
        assertEquals(SearchGlActivity.class.getName(), offer.getComponent().getClassName());
        SearchGlActivity map = driver.start(SearchGlActivity.class, offer);
        driver.settle();
        // The map screen is started with the menu's intent and settled, so the pop-up is on screen
        // before it is searched.
        assertTrue(AppDriver.texts(map), popUpShown(map));
        return map;
    }

    /** The pop-up shows one item at random; its view is made again until it shows this one. */
    private void showPopUp(SearchGlActivity map, String text) {
        FragmentManager fragments = map.getSupportFragmentManager();
        Fragment popUp = null;
        for (Fragment f : fragments.getFragments()) if (f instanceof SinglePopUpFragment) popUp = f;
        // Detaching and reattaching the fragment makes its view again, which picks an item at
        // random anew; 200 tries bound the loop, and the assertion after it fails if the wanted
        // text never came up.
        for (int i = 0; i < 200 && !text.contentEquals(((TextView) map.findViewById(R.id.new_popup_text)).getText()); i++) {
            fragments.beginTransaction().detach(popUp).commitNow();
            fragments.beginTransaction().attach(popUp).commitNow();
        }
        assertEquals(text, ((TextView) map.findViewById(R.id.new_popup_text)).getText().toString());
    }

    /**
     * The text view is absent when the pop-up has no view, so null counts as not shown.
     */
    private static boolean popUpShown(Activity map) {
        return map.findViewById(R.id.new_popup_text) != null && map.findViewById(R.id.new_popup_text).isShown();
    }

    /** The user installs the region and downloads its offline map on the map screen. */
    private SearchGlActivity mapWithOfflineMap() throws Exception {
        // Download asks through a dialog, which is confirmed; the driver then settles up to ten
        // times until the offline map file exists.
        SearchGlActivity map = (SearchGlActivity) driver.servers().installRegion("Lindenfeld");
        assertTrue(driver.click(map, "Download"));
        AlertDialog noWifi = ShadowAlertDialog.getLatestAlertDialog();
        noWifi.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 10 && !new File(map.getOfflineMapPath()).exists(); i++) driver.settle();
        assertTrue(new File(map.getOfflineMapPath()).exists());
        return map;
    }

    /**
     * The user opens other screens (About, from the drawer) and then the app from the launcher, so
     * that the map screen is the next multiple of seven among the screens the app counts.
     */
    private SearchGlActivity openScreensUntilTheSeventh(Activity map) throws Exception {
        // Example: a stored counter of 4 gives (4+1)%7=5, so About is opened from the drawer,
        // started and finished, and the counter is read again; a counter of 6 gives 0 and skips
        // the loop.
        while ((prefs.getInt("sub_activity_counter", 0) + 1) % 7 != 0) {
            assertTrue(driver.tapInDrawer(map, "About"));
            Intent about = driver.next(map);
            // The class comes from the intent's component name, so whatever screen the drawer
            // starts is the one created and finished.
            driver.start(Class.forName(about.getComponent().getClassName()).asSubclass(Activity.class), about).finish();
        }
        // The launch goes through the splash by class name, as from the launcher; runUntil returns
        // the map screen reached from it, or null, which the next line rejects.
        Intent launch = new Intent(Intent.ACTION_MAIN).setClassName(driver.app, "com.beldario.appid0.activities.SplashActivity");
        SearchGlActivity again = driver.runUntil(launch, SearchGlActivity.class);
        assertNotNull(again);
        driver.settle();
        return again;
    }

    /**
     * The five-star button stands for the whole rating sheet: it is missing or hidden when the
     * sheet is not shown.
     */
    private static boolean sheetShown(Activity map) {
        return map.findViewById(R.id.set_mark_5) != null && map.findViewById(R.id.set_mark_5).isShown();
    }
}
