package com.beldario.appid0;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app as Android would. The stand-in servers of stubs/ come up first (the app
 * reaches them through the proxy settings), then the Application, then the manifest's MAIN/LAUNCHER
 * activity with its intent (a VIEW intent when -Duri=... is given), then every activity and service
 * that the app itself starts, printing each screen's visible texts. Permission requests are allowed.
 * As a user would, -Dclick=A,B,... taps the view (or list row) showing text A on the first screen that
 * has it, then B, and so on.
 * Run: mvn -B -q test -Dtest=LaunchApp [-Duri=geo:lat,lng] [-Dclick=...] [-Dlog=true (the app's log)]
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    private static final int MAX_STEPS = Integer.getInteger("launch.steps", 12);

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(LaunchApp.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("log")) ShadowLog.stream = System.out;
        AppDriver driver = new AppDriver().servers();
        driver.verbose = true;
        System.out.println("[app] " + driver.app.getClass().getName());
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(driver.app.getPackageName());
        List<ResolveInfo> found = driver.app.getPackageManager().queryIntentActivities(intent, 0);
        String launcher = found.isEmpty() ? null : found.get(0).activityInfo.name;
        System.out.println("[launcher] " + launcher);
        String uri = System.getProperty("uri");
        if (uri != null && !uri.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        }
        intent.setClassName(driver.app, launcher);
        List<String> clicks = new ArrayList<>(Arrays.asList(System.getProperty("click", "").split(",")));
        clicks.remove("");
        for (int step = 0; intent != null && step < MAX_STEPS; step++) {
            if (intent.getComponent() == null) {
                // another app's screen (store page, mail, browser): the app hands over here
                System.out.println("[other app] " + intent.getAction() + " " + AppDriver.describe(intent));
                return;
            }
            String name = intent.getComponent().getClassName();
            System.out.println("[activity] " + name + " " + AppDriver.describe(intent));
            Activity activity;
            try {
                activity = driver.start(Class.forName(name).asSubclass(Activity.class), intent);
            } catch (ClassNotFoundException e) {
                System.out.println("  not in the build: " + name);
                return;
            }
            print(activity);
            driver.settle();
            if (!activity.isFinishing()) {
                System.out.println("  -- after its work:");
                print(activity);
                // taps go on on this screen (its dialogs, its drawer) until one opens another screen
                while (!clicks.isEmpty() && (driver.click(activity, clicks.get(0))
                        || activity.findViewById(R.id.nav_view) != null && driver.tapInDrawer(activity, clicks.get(0)))) {
                    System.out.println("  [click] " + clicks.remove(0));
                    driver.settle();
                    if (activity.isFinishing() || shadowOf(driver.app).peekNextStartedActivity() != null) break;
                    print(activity);
                }
            }
            intent = driver.next(activity);
        }
    }

    private static void print(Activity activity) {
        for (String line : AppDriver.texts(activity).split("\n")) if (!line.isEmpty()) System.out.println("  " + line);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof android.app.AlertDialog && dialog.isShowing()) {
            android.app.AlertDialog alert = (android.app.AlertDialog) dialog;
            System.out.println("  [dialog] " + shadowOf(alert).getMessage() + " [" + alert.getButton(android.app.AlertDialog.BUTTON_POSITIVE).getText()
                    + "] [" + alert.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).getText() + "]");
        }
        if (activity.isFinishing()) System.out.println("  (finished)");
    }
}
