package com.renratia;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.renratia.activity.RenraTiaIntroActivity;
import com.renratia.activity.RenraTiaMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/**
 * Starts the app under Robolectric (run by RunApp). System properties, set by RunApp from its
 * arguments: renratia.start (an activity of the manifest to start instead of the launcher, with
 * renratia.extras as name=value pairs), renratia.refuse (how many permission requests the user
 * refuses), renratia.expansion (true: the build uses an APK expansion file) and renratia.obb (a
 * zip file installed as the main .obb).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        // Without this, every Logging call is a no-op and the app's own log lines never reach the
        // console.
        Logging.enableDebugging();
        String obb = System.getProperty("renratia.obb", "");
        // Installed before launch, so the expansion check finds it.
        if (!obb.isEmpty()) {
            System.out.println("HOST: installed " + Host.installObb(new File(obb)));
        }
        if (Boolean.getBoolean("renratia.expansion")) {
            // Registered before launch, so it sees the main activity being created.
            Host.app().registerActivityLifecycleCallbacks(new ExpansionBuild());
        }
        Class<? extends Activity> type = RenraTiaIntroActivity.class;
        String start = System.getProperty("renratia.start", "");
        if (!start.isEmpty()) {
            // A bare name is looked up in com.renratia.activity, so "RenraTiaMainActivity" becomes
            // com.renratia.activity.RenraTiaMainActivity.
            type = Class.forName(start.contains(".") ? start : "com.renratia.activity." + start).asSubclass(Activity.class);
        }
        Intent intent = new Intent(Host.app(), type);
        for (String pair : System.getProperty("renratia.extras", "").split(",")) {
            // Split at the first '=': "k=a=b" gives k the value "a=b". Pairs without a name, such
            // as "b" or "=1", are skipped.
            int eq = pair.indexOf('=');
            if (eq > 0) {
                putExtra(intent, pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        Host host = new Host().refuse(Integer.getInteger("renratia.refuse", 0));
        Activity top = host.launch(type, intent);
        System.out.println("APP REACHED: " + String.join(" -> ", host.seen()));
        if (top != null) {
            System.out.println("SCREEN NOW: " + top.getClass().getSimpleName() + (top.isFinishing() ? " (finishing)" : ""));
            print(top.getWindow().getDecorView(), "  ");
        }
    }

    /** true/false become booleans, decimals floats, anything else a string. */
    private static void putExtra(Intent intent, String name, String value) {
        if (value.equals("true") || value.equals("false")) {
            intent.putExtra(name, Boolean.parseBoolean(value));
        } else if (value.matches("-?\\d+\\.\\d+")) {
            intent.putExtra(name, Float.parseFloat(value));
        } else {
            intent.putExtra(name, value);
        }
    }

    private static void print(View view, String indent) {
        // Views without an id (NO_ID is -1) print no name.
        String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    /** A build whose uses_apk_expansion is true: set once the main activity has read its configuration. */
    private static class ExpansionBuild implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            if (activity instanceof RenraTiaMainActivity) {
                // Set on every creation of the main activity, so a restart keeps the flag on.
                TocaConfiguration.USES_APK_EXPANSION = true;
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
