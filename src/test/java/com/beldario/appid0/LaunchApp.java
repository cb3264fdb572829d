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
 * Run: mvn -B -q test -Dtest=LaunchApp [-Duri=geo:lat,lng]
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    private static final int MAX_STEPS = Integer.getInteger("launch.steps", 12);

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(LaunchApp.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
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
        for (int step = 0; intent != null && step < MAX_STEPS; step++) {
            startActivity(intent);
            drainServices(app);
            intent = shadowOf(app).getNextStartedActivity();
        }
    }

    private void startActivity(Intent intent) {
        String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        System.out.println("[activity] " + name + " " + describe(intent));
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("  not in the build yet: " + name);
            return;
        }
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        ShadowLooper.idleMainLooper();
        printTexts(activity.getWindow().getDecorView(), "  ");
        if (activity.isFinishing()) System.out.println("  (finished)");
    }

    private void drainServices(Application app) {
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            String name = service.getComponent() == null ? service.getAction() : service.getComponent().getClassName();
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
