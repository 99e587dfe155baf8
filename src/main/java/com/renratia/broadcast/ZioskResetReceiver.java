/*
 * Registers itself at run time for the reset action and, on each broadcast, starts the app's
 * launch activity in a cleared task; stop unregisters from the activity that start used.
 */
package com.renratia.broadcast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.renratia.Logging;

/**
 * On Ziosk devices the kiosk sends a reset broadcast between guests; the app then starts over
 * from its launcher screen.
 */
public class ZioskResetReceiver extends BroadcastReceiver {
    private static final String TAG = ZioskResetReceiver.class.getSimpleName();
    public static final String ACTION_RESET = "com.ziosk.intent.action.RESET";

    private Context context;

    public void start(Activity activity) {
        context = activity;
        IntentFilter filter = new IntentFilter(ACTION_RESET);
        // From API 33 a runtime receiver must be declared exported or not; exported lets a
        // broadcast from another app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
        } else {
            activity.registerReceiver(this, filter);
        }
    }

    public void stop() {
        if (context != null) {
            context.unregisterReceiver(this);
            context = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logging.log(TAG, "Reset broadcast received, restarting from the launcher.");
        // Null when the package has no launcher activity, and then nothing happens.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            // NEW_TASK allows the start from a receiver context, and CLEAR_TASK drops the task's
            // existing screens so the app begins afresh.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(launch);
        }
    }
}
