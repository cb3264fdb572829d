package com.beldario.appid0;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app as Android would. The Application comes up first, then the manifest's
 * MAIN/LAUNCHER activity with its intent (a VIEW intent when -Duri=... is given), then every activity
 * and service that the app itself starts, printing each screen's visible texts. The stand-in servers of
 * stubs/ come up first, and the app reaches them through the proxy settings.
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
        if (Boolean.getBoolean("log")) org.robolectric.shadows.ShadowLog.stream = System.out;
        stubs.StubServer.start(0);
        stubs.StubServer.useAsProxy();
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("[app] " + app.getClass().getName());
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
        String launcher = found.isEmpty() ? null : found.get(0).activityInfo.name;
        System.out.println("[launcher] " + launcher);
        String uri = System.getProperty("uri");
        if (uri != null && !uri.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        }
        intent.setClassName(app, launcher);
        List<String> clicks = new java.util.ArrayList<>(java.util.Arrays.asList(System.getProperty("click", "").split(",")));
        clicks.remove("");
        for (int step = 0; intent != null && step < MAX_STEPS; step++) {
            Activity activity = startActivity(intent);
            settle(app);
            if (activity != null && !activity.isFinishing()) {
                System.out.println("  -- after its work:");
                printTexts(activity.getWindow().getDecorView(), "  ");
                if (!clicks.isEmpty() && click(activity.getWindow().getDecorView(), clicks.get(0))) {
                    System.out.println("  [click] " + clicks.remove(0));
                    settle(app);
                }
            }
            intent = shadowOf(app).getNextStartedActivity();
            if (intent != null && intent.getComponent() == null && activity != null
                    && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
                allow(app, activity);
                intent = shadowOf(app).getNextStartedActivity();
            }
        }
    }

    /** The user allows what the permission dialog asks for. */
    private void allow(Application app, Activity activity) throws InterruptedException {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        System.out.println("  [allow] " + java.util.Arrays.toString(request.requestedPermissions));
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle(app);
        System.out.println("  -- after its work:");
        printTexts(activity.getWindow().getDecorView(), "  ");
    }

    /** Lets the app's own work run: the services it started, its network threads and its main thread. */
    private void settle(Application app) throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            drainServices(app);
            Thread.sleep(700);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        }
    }

    private static boolean click(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.getParent() instanceof android.widget.AdapterView) {
                    android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
                    int position = list.getPositionForView(v);
                    return list.performItemClick(v, position, list.getItemIdAtPosition(position));
                }
                if (v.isClickable()) return v.performClick();
            }
            return false;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) if (click(group.getChildAt(i), text)) return true;
        }
        return false;
    }

    private Activity startActivity(Intent intent) {
        String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        System.out.println("[activity] " + name + " " + describe(intent));
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("  not in the build yet: " + name);
            return null;
        }
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        ShadowLooper.idleMainLooper();
        printTexts(activity.getWindow().getDecorView(), "  ");
        if (activity.isFinishing()) System.out.println("  (finished)");
        return activity;
    }

    private void drainServices(Application app) {
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            if (service.getComponent() == null) {
                System.out.println("[system service] " + service.getAction());
                continue;
            }
            String name = service.getComponent().getClassName();
            System.out.println("[service] " + name + " " + describe(service));
            try {
                Class<?> cls = Class.forName(name);
                if (IntentService.class.isAssignableFrom(cls)) {
                    Robolectric.buildIntentService(cls.asSubclass(IntentService.class), service).create().handleIntent();
                } else {
                    Robolectric.buildService(cls.asSubclass(Service.class), service).create().startCommand(0, 1);
                }
            } catch (ClassNotFoundException e) {
                System.out.println("  not in the build yet: " + name);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    private static String describe(Intent intent) {
        StringBuilder sb = new StringBuilder();
        if (intent.getData() != null) sb.append("data=").append(intent.getData()).append(' ');
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                sb.append(key).append('=').append(intent.getExtras().get(key)).append(' ');
            }
        }
        return sb.toString().trim();
    }

    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) System.out.println(indent + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i), indent);
        }
    }
}
