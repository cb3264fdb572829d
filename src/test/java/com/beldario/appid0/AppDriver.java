package com.beldario.appid0;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as Android and its user would, for the start (LaunchApp) and the tests: starts
 * activities and the services the app starts, lets the app's own threads and main looper work,
 * taps what a user taps and allows what the permission dialog asks for. It holds no app logic.
 */
public class AppDriver {

    public final Application app = RuntimeEnvironment.getApplication();
    public boolean verbose;

    /** Brings up the stand-in servers of stubs/ and routes the app's hosts to them. */
    public AppDriver servers() throws Exception {
        stubs.StubServer.start(0);
        stubs.StubServer.useAsProxy();
        return this;
    }

    /**
     * Follows the app from this intent as the start does: each activity the app starts is started
     * and left to work, the given texts are tapped in turn where they show, until an activity of the
     * target class is up; that one is returned (null if the app never gets there).
     */
    public <T extends Activity> T runUntil(Intent intent, Class<T> target, String... taps) throws Exception {
        java.util.LinkedList<String> left = new java.util.LinkedList<>(Arrays.asList(taps));
        for (int step = 0; intent != null && step < 12; step++) {
            Activity activity = start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
            if (target.isInstance(activity)) return target.cast(activity);
            settle();
            if (!activity.isFinishing() && !left.isEmpty() && click(activity, left.peek())) {
                left.remove();
                settle();
            }
            intent = next(activity);
        }
        return null;
    }

    /** A fresh install bound to a region by the user: from the launcher to the map screen. */
    public Activity installRegion(String regionName) throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).setClassName(app, "com.beldario.appid0.activities.SplashActivity");
        return runUntil(launch, com.beldario.appid0.activities.SearchGlActivity.class, regionName);
    }

    /** Starts an activity as the system would (create, start, resume, visible). */
    public <T extends Activity> T start(Class<T> cls, Intent intent) {
        if (intent.getComponent() == null) intent.setClass(app, cls);
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Lets the app's own work run: the services it started, its network threads and its main thread. */
    public void settle() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            runServices();
            Thread.sleep(700);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** Runs every service the app started, as the system would. */
    public void runServices() {
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            if (service.getComponent() == null) {
                if (verbose) System.out.println("[system service] " + service.getAction());
                continue;
            }
            String name = service.getComponent().getClassName();
            if (verbose) System.out.println("[service] " + name + " " + describe(service));
            try {
                Class<?> cls = Class.forName(name);
                if (IntentService.class.isAssignableFrom(cls)) {
                    Robolectric.buildIntentService(cls.asSubclass(IntentService.class), service).create().handleIntent();
                } else {
                    Robolectric.buildService(cls.asSubclass(Service.class), service).create().startCommand(0, 1);
                }
            } catch (ClassNotFoundException e) {
                System.out.println("  not in the build: " + name);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** The next activity the app started; a permission request is answered "allow" on the way. */
    public Intent next(Activity current) throws InterruptedException {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent != null && intent.getComponent() == null && current != null
                && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            allow(current);
            intent = shadowOf(app).getNextStartedActivity();
        }
        return intent;
    }

    /** The user allows what the permission dialog asks for. */
    public void allow(Activity activity) throws InterruptedException {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (verbose) System.out.println("  [allow] " + Arrays.toString(request.requestedPermissions));
        shadowOf(app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        settle();
    }

    /**
     * Taps the view (or list row) that shows this text; false if the screen shows no such text. A
     * dialog the screen shows is on top, so it is tried first.
     */
    public boolean click(Activity activity, String text) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && click(dialog.getWindow().getDecorView(), text)) return true;
        return click(activity.getWindow().getDecorView(), text);
    }

    private static boolean click(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) v.getParent();
                    int position = list.getPositionForView(v);
                    // tapped, whether or not a listener says it handled it (a check box, a list row)
                    list.performItemClick(v, position, list.getItemIdAtPosition(position));
                    return true;
                }
                if (v.isClickable()) {
                    v.performClick();
                    return true;
                }
            }
            return false;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) if (click(group.getChildAt(i), text)) return true;
        }
        return false;
    }

    /** The visible texts of a screen, one a line. */
    public static String texts(Activity activity) {
        StringBuilder sb = new StringBuilder();
        texts(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void texts(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) sb.append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), sb);
        }
    }

    /**
     * The user opens the screen's navigation drawer, scrolls its list to the item showing this text
     * and taps it; false if the drawer has no such item.
     */
    public boolean tapInDrawer(Activity activity, String text) throws InterruptedException {
        ((android.support.v4.widget.DrawerLayout) activity.findViewById(R.id.drawer_layout))
                .openDrawer(android.support.v4.view.GravityCompat.START, false);
        View list = ((ViewGroup) activity.findViewById(R.id.nav_view)).getChildAt(0);
        list.scrollBy(0, -100000);
        for (int i = 0; i < 10; i++) {
            if (click(activity, text)) {
                settle();
                return true;
            }
            list.scrollBy(0, list.getHeight() / 2);
        }
        return false;
    }

    static String describe(Intent intent) {
        StringBuilder sb = new StringBuilder();
        if (intent.getData() != null) sb.append("data=").append(intent.getData()).append(' ');
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                sb.append(key).append('=').append(intent.getExtras().get(key)).append(' ');
            }
        }
        return sb.toString().trim();
    }
}
