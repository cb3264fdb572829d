package com.beldario.appid0;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.Switch;

import com.beldario.appid0.activities.SearchGlActivity;
import com.beldario.appid0.activities.SplashActivity;
import com.beldario.appid0.invitation.NotificationSettingsActivity;
import com.beldario.appid0.notifications.AlarmReceiver;
import com.beldario.appid0.notifications.NewMapOrDbService;
import com.beldario.appid0.preferences.SettingsActivity;
import com.beldario.appid0.receivers.TrackerReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J17 daily update check and notification, J22 notification topics and tracker opt-out.
 * The app reads the weekday from Calendar (the JVM clock, which Robolectric does not move), so the
 * tests set the device's wall clock through the default time zone: local time = what they choose.
 * The device language is English (Robolectric's default), so the update day is Monday.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {

    private final TimeZone zone = TimeZone.getDefault();
    private final AppDriver driver = new AppDriver();
    private final AlarmManager alarms = (AlarmManager) driver.app.getSystemService(Context.ALARM_SERVICE);

    @After
    public void restoreClock() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void mondayAlarmNotifiesNewOfflineMapAndOpensSettings() throws Exception {
        driver.servers();
        setWallClock(day(DayOfWeek.SUNDAY, 10));
        driver.installRegion("Lindenfeld");
        ShadowAlarmManager.ScheduledAlarm alarm = dailyAlarm();
        assertEquals(Calendar.MONDAY, weekday(alarm));
        assertEquals(16, (alarm.triggerAtTime + TimeZone.getDefault().getRawOffset()) / 3600000 % 24);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);

        fire(alarm);
        assertEquals(Calendar.TUESDAY, weekday(dailyAlarm()));
        // The region has no offline map on the device yet: the server's map is newer.
        Notification notification = shadowOf(notifications()).getNotification(345);
        assertNotNull(notification);
        assertEquals("A new offline map is available", shadowOf(notification).getContentTitle().toString());
        assertEquals("Touch to update", shadowOf(notification).getContentText().toString());

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SettingsActivity.class.getName(), tap.getComponent().getClassName());
        SettingsActivity settings = driver.start(SettingsActivity.class, tap);
        assertTrue(driver.click(settings, "Open map"));
        assertEquals(SplashActivity.class.getName(), shadowOf(driver.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noNotificationOnOtherDaysOrWhenTheDeviceIsUpToDate() throws Exception {
        driver.servers();
        setWallClock(day(DayOfWeek.TUESDAY, 10));
        SearchGlActivity map = (SearchGlActivity) driver.installRegion("Lindenfeld");
        fire(dailyAlarm());
        assertEquals(Calendar.THURSDAY, weekday(dailyAlarm()));
        assertNull("not the update day", shadowOf(notifications()).getNotification(345));

        // The user downloads the offline map; on Monday the phone restarts and the check runs.
        assertTrue(driver.click(map, "Download"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 10 && !new File(map.getOfflineMapPath()).exists(); i++) driver.settle();
        assertTrue(new File(map.getOfflineMapPath()).exists());
        setWallClock(day(DayOfWeek.MONDAY, 9));
        driver.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(driver.app, AlarmReceiver.class));
        ShadowLooper.idleMainLooper();
        assertEquals(NewMapOrDbService.class.getName(), shadowOf(driver.app).peekNextStartedService().getComponent().getClassName());
        driver.settle();
        assertEquals(Calendar.TUESDAY, weekday(dailyAlarm()));
        assertNull("map and database are current", shadowOf(notifications()).getNotification(345));
    }

    @Test
    public void topicChoicesAreSavedAndRearmTheAlarm() throws Exception {
        NotificationSettingsActivity first = driver.start(NotificationSettingsActivity.class, new Intent());
        first.findViewById(R.id.invitation_food).performClick();
        first.findViewById(R.id.invitation_next_button).performClick();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(driver.app);
        assertTrue(prefs.getBoolean("is_invitation_set", false));
        assertFalse(prefs.getBoolean("invitation_food", true));
        assertTrue(prefs.getBoolean("invitation_cinema", false));
        assertTrue(prefs.getBoolean("invitation_switch", false));
        assertNotNull(dailyAlarm());
        // Launched again the ordinary way, with the choices saved: the screen closes at once.
        assertTrue(driver.start(NotificationSettingsActivity.class, new Intent()).isFinishing());

        // From the settings button: the saved choices come back; switching off hides the topics.
        NotificationSettingsActivity again = driver.start(NotificationSettingsActivity.class,
                new Intent().putExtra("from_settings", true));
        assertTrue(((CheckBox) again.findViewById(R.id.invitation_cinema)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.invitation_food)).isChecked());
        findSwitch(again).performClick();
        assertFalse(again.findViewById(R.id.invitation_notification_checkboxes).isShown());
        again.findViewById(R.id.invitation_next_button).performClick();
        assertFalse(prefs.getBoolean("invitation_switch", true));
        assertTrue(again.isFinishing());

        // A broadcast naming the receiver without an action leaves the preference as it is.
        prefs.edit().putBoolean("is_tlkit_on", true).commit();
        new TrackerReceiver().onReceive(driver.app, new Intent());
        assertTrue(prefs.getBoolean("is_tlkit_on", false));

        // The location tracker says "stop": the app turns its tracker preference off.
        driver.app.sendBroadcast(new Intent("stop").setPackage(driver.app.getPackageName()));
        driver.settle();
        assertFalse(prefs.getBoolean("is_tlkit_on", true));
    }

    private Switch findSwitch(NotificationSettingsActivity activity) {
        android.view.ViewGroup holder = activity.findViewById(R.id.invitation_for_switch);
        return (Switch) holder.getChildAt(holder.getChildCount() - 1);
    }

    private NotificationManager notifications() {
        return (NotificationManager) driver.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The app's daily alarm (AlarmHelper), the only one it sets. */
    private ShadowAlarmManager.ScheduledAlarm dailyAlarm() {
        List<ShadowAlarmManager.ScheduledAlarm> all = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, all.size());
        Intent intent = shadowOf(all.get(0).operation).getSavedIntent();
        assertEquals("com.beldario.alarm_action", intent.getAction());
        assertEquals(AlarmReceiver.class.getName(), intent.getComponent().getClassName());
        return all.get(0);
    }

    /** The clock reaches the alarm's time and the system delivers it; the app's services run. */
    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        setWallClock(alarm.triggerAtTime + TimeZone.getDefault().getRawOffset());
        shadowOf(alarms).fireAlarm(alarm);
        driver.settle();
    }

    private static int weekday(ShadowAlarmManager.ScheduledAlarm alarm) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(alarm.triggerAtTime);
        return c.get(Calendar.DAY_OF_WEEK);
    }

    /** Wall-clock millis (as if UTC) of the next such weekday at this hour. */
    private static long day(DayOfWeek weekday, int hour) {
        LocalDate date = LocalDate.now(ZoneOffset.UTC).with(TemporalAdjusters.next(weekday));
        return date.atTime(hour, 0).toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    /** The device clock shows this wall time now (JVM clock plus a fixed zone offset). */
    private static void setWallClock(long wallMillis) {
        TimeZone.setDefault(new SimpleTimeZone((int) (wallMillis - System.currentTimeMillis()), "Device"));
    }
}
