/*
 * Handles the daily alarm broadcast and the boot, reboot and package-replaced broadcasts. For each
 * accepted action it first schedules the next alarm through AlarmHelper, then sends an analytics
 * event that records whether fine location permission is granted. On a single weekday, chosen by
 * the device language, it sends a second event and starts NewMapOrDbService and ConfigService.
 */
package com.beldario.appid0.notifications;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.beldario.appid0.R;
import com.beldario.appid0.activities.SplashActivity;
import com.beldario.appid0.activities.UpdateActivity;
import com.beldario.appid0.helper.MyPreferencesManager;
import com.beldario.appid0.helper.Settings;
import com.beldario.appid0.services.ConfigService;

import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

public class AlarmReceiver extends BroadcastReceiver {
    final String tag = "AlarmReceiver";
    final int channelCode = 45323;
    final int pollCode = 3444;
    AlarmHelper helper;

    /**
     * Below Android M, permissions are granted at install time, so no runtime check is made and
     * the method returns true.
     */
    private boolean hasLocationPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        int result = android.support.v4.content.ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(tag, "action: " + action);
        // Only its own alarm action and the boot, quick-boot, reboot and package-replaced actions
        // are handled; any other action does nothing. Listening to boot actions matters because
        // AlarmManager alarms do not survive a reboot.
        if (AlarmHelper.ALARM_ACTION.equals(action) || action.equals("android.intent.action.BOOT_COMPLETED") || action.equals("android.intent.action.QUICKBOOT_POWERON") || action.equals("android.intent.action.REBOOT") || action.equals("android.intent.action.MY_PACKAGE_REPLACED")) {
            // Set alarm for next day in any case.
            helper = new AlarmHelper(context);
            // Rescheduling comes before every other step, so the daily chain of alarms continues
            // even on days when the weekday check below fails.
            helper.scheduleNextDay();
            Tracker mTracker;
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context.getApplicationContext());
            mTracker = analytics.newTracker("UA-00000000-0");
            String appId = new Settings().getAppId(context);
            // The event action reads "status: true" or "status: false", and the label is the app
            // id.
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Gps").setAction("status: " + hasLocationPermission(context)).setLabel(appId).build());

            Log.d(tag, "Point");

            // Get day of week.
            int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
            // Expected day of week.
            int expectedDay;
            // Only the language code is compared. For example, a device set to German is treated
            // as neither "en" nor "ru", so it proceeds only on Wednesday.
            String locale = Locale.getDefault().getLanguage();
            if (locale.equals("en")) {
                expectedDay = Calendar.MONDAY;
            } else if (locale.equals("ru")) {
                expectedDay = Calendar.TUESDAY;
            } else {
                expectedDay = Calendar.WEDNESDAY;
            }

            MyPreferencesManager preferences = new MyPreferencesManager(context);
            // Both values are Calendar weekday constants, so this holds on one day per week.
            if (day == expectedDay) {
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Power devices")
                        .setAction("is power: " + preferences.loadBooleanPreferences(
                                SplashActivity.powerDeviceKey)).setLabel ("is tablet: "
                                + context.getResources().getBoolean(R.bool.isTablet)).build());
                if (new Random().nextBoolean()) {
                    Log.d(tag, "NewMapOrDbService");
                    context.startService(new Intent(context, NewMapOrDbService.class));
                    context.startService(new Intent(context, ConfigService.class));
                } else {
                    Log.d(tag, "UpdateActivity");
                    if (!preferences.loadBooleanPreferences(UpdateActivity.renewClickedPref)) {
                    }
                    context.startService(new Intent(context, NewMapOrDbService.class));
                    context.startService(new Intent(context, ConfigService.class));
                }
            }
        }
    }
}
