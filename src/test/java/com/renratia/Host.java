package com.renratia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.renratia.activity.RenraTiaGameActivity;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Does the host's part under Robolectric, as the OS would on a device: starts each activity the
 * app starts, pauses the one below, delivers results to the caller when an activity finishes,
 * grants install-time permissions and answers runtime permission requests, and prints each screen
 * it reaches.
 */
public class Host {
    /** Normal permissions of the manifest, which the OS grants at install. */
    private static final String[] INSTALL_TIME = {
            "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE"};

    /**
     * install writes this as ANDROID_ID, so every test sees the same device id.
     */
    public static final String DEVICE_ID = "5f3c1a9e7b2d4c60";

    /**
     * One entry of the back stack. caller and requestCode say where the result goes when the
     * screen finishes; requestCode -1 means it was started without asking for one.
     */
    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final Screen caller;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, Screen caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    /**
     * Static, so it spans tests. install and destroyAll empty it.
     */
    private static final List<ActivityController<? extends Activity>> ALIVE = new ArrayList<>();

    private final List<Screen> stack = new ArrayList<>();
    private final List<String> seen = new ArrayList<>();
    /**
     * getLastRequestedPermission keeps returning the same request, so without this run would
     * answer one request on every step.
     */
    private ShadowActivity.PermissionsRequest answered;
    private Activity last;
    private int refusals;
    /**
     * Starts empty, so the first named fragment is recorded.
     */
    private String lastTask = "";

    /** The next n runtime permission requests are refused, as a user would in the system dialog. */
    public Host refuse(int n) {
        refusals = n;
        return this;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * What a device has before the app first starts: its id, and the install-time permissions. The
     * screens an earlier test left stop hearing the app's event bus, a static that outlives a test.
     */
    public static void install() {
        // Checked first, as not every tracked screen registers with the bus.
        for (ActivityController<? extends Activity> controller : ALIVE) {
            if (EventBus.getDefault().isRegistered(controller.get())) {
                EventBus.getDefault().unregister(controller.get());
            }
        }
        ALIVE.clear();
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        shadowOf(app()).grantPermissions(INSTALL_TIME);
    }

    /** Puts a main expansion file where the store would: Android/obb/package/main.version.package.obb */
    public static File installObb(File zip) throws IOException {
        String pkg = app().getPackageName();
        // The version in the name is always 1.
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg + "/main.1." + pkg + ".obb");
        obb.getParentFile().mkdirs();
        Files.copy(zip.toPath(), obb.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return obb;
    }

    /** Installs a main expansion file of stored entries, given as name, content, name, content... */
    public static void installObb(String... entries) throws IOException {
        File zip = new File(app().getCacheDir(), "main.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Entries come in pairs. An odd count throws ArrayIndexOutOfBoundsException at the
            // last name.
            for (int i = 0; i < entries.length; i += 2) {
                byte[] data = entries[i + 1].getBytes();
                CRC32 crc = new CRC32();
                crc.update(data);
                ZipEntry entry = new ZipEntry(entries[i]);
                // ZipOutputStream needs the size and CRC of a STORED entry before putNextEntry, or
                // it throws ZipException.
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(data.length);
                entry.setCrc(crc.getValue());
                out.putNextEntry(entry);
                out.write(data);
            }
        }
        installObb(zip);
    }

    /** The game screen, with the permissions the start-up chain has had granted. */
    public static ActivityController<RenraTiaGameActivity> startGame() {
        install();
        // The chain would have had these granted already; without them the game screen sends the
        // user back to it.
        shadowOf(app()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        return track(Robolectric.buildActivity(RenraTiaGameActivity.class)).setup();
    }

    /** Starts the activity and follows the app; returns the screen it ends on. */
    public Activity launch(Class<? extends Activity> type, Intent intent) {
        install();
        // Started with no caller and no request code, so no result is ever delivered for it.
        push(type, intent, null, -1);
        run();
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** The screens reached so far, in order, with the task fragments of the main activity. */
    public List<String> seen() {
        return seen;
    }

    /** Follows the app until nothing more happens. */
    public void run() {
        // Each pass idles the looper, then answers a new permission request, then starts one
        // activity, then reaps finished ones. Any productive step restarts the pass so the looper
        // runs in between. The cap of 200 ends a run whose screens keep starting each other.
        for (int step = 0; step < 200; step++) {
            shadowOf(Looper.getMainLooper()).idle();
            Activity top = top();
            if (top != null) {
                last = top;
                noteTask(top);
                ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
                if (request != null && request != answered) {
                    answered = request;
                    answer(top, request);
                    continue;
                }
            }
            // Uses last, not top, so the final screen can still start an activity after the stack
            // empties.
            ShadowActivity.IntentForResult next = last == null ? null : shadowOf(last).getNextStartedActivityForResult();
            if (next != null) {
                start(next);
                continue;
            }
            // Stops on a pass with no request, no started activity and nothing finished.
            if (!finishFinished()) {
                return;
            }
        }
    }

    private void answer(Activity activity, ShadowActivity.PermissionsRequest request) {
        // Each refused request uses up one refusal; once they run out, every request is granted.
        boolean grant = refusals == 0;
        if (!grant) {
            refusals--;
        } else {
            // Granted on the application, so later permission checks see it.
            shadowOf(app()).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        System.out.println("HOST: permission dialog " + String.join(", ", request.requestedPermissions) + " -> " + (grant ? "granted" : "refused"));
        // The top screen is paused while the dialog is up and resumed after the answer, as under
        // the system dialog.
        ActivityController<? extends Activity> controller = stack.get(stack.size() - 1).controller;
        controller.pause();
        Intent answer = new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // The who under which Activity routes permission results to onRequestPermissionsResult.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
        controller.resume();
    }

    private void start(ShadowActivity.IntentForResult next) {
        // Permission requests also show up as activities started for result; run has already
        // answered them.
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.intent.getAction())) {
            return; // the system's permission dialog, answered above
        }
        String name = next.intent.getComponent() == null ? null : next.intent.getComponent().getClassName();
        Class<? extends Activity> type = null;
        try {
            type = name == null ? null : Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            // Another app's screen.
        }
        // A class that is unknown, missing or in another package is recorded as leaving the app
        // and is not started.
        if (type == null || !next.intent.getComponent().getPackageName().equals(app().getPackageName())) {
            System.out.println("HOST: leaves the app for " + next.intent);
            seen.add("external " + next.intent);
            return;
        }
        Screen caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        // A finishing caller is left to finishFinished, which pauses and destroys it.
        if (caller != null && !caller.controller.get().isFinishing()) {
            caller.controller.pause();
        }
        push(type, next.intent, caller, next.requestCode);
    }

    private void push(Class<? extends Activity> type, Intent intent, Screen caller, int requestCode) {
        System.out.println("HOST: screen " + type.getSimpleName());
        seen.add(type.getSimpleName());
        // setup takes the screen through create, start and resume. Tracking it lets destroyAll end
        // it.
        stack.add(new Screen(track(Robolectric.buildActivity(type, intent)).setup(), caller, requestCode));
    }

    /** Notes an activity that destroyAll ends. */
    public static <T extends Activity> ActivityController<T> track(ActivityController<T> controller) {
        ALIVE.add(controller);
        return controller;
    }

    /** Destroys every activity still alive, as the OS does when the app's process ends. */
    public static void destroyAll() {
        for (ActivityController<? extends Activity> controller : ALIVE) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        ALIVE.clear();
    }

    /** Destroys the finished activities; returns whether there were any. */
    private boolean finishFinished() {
        boolean any = false;
        // Walks from the top down, so removing by index never shifts entries not yet visited.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen screen = stack.get(i);
            Activity activity = screen.controller.get();
            if (!activity.isFinishing()) {
                continue;
            }
            any = true;
            stack.remove(i);
            // After remove(i), i equals the size only when the removed screen was the top.
            boolean wasTop = i == stack.size();
            System.out.println("HOST: finished " + activity.getClass().getSimpleName());
            screen.controller.pause().stop().destroy();
            // A result goes back only for a start for result whose caller is still on the stack.
            if (screen.caller != null && screen.requestCode >= 0 && stack.contains(screen.caller)) {
                ShadowActivity shadow = shadowOf(activity);
                shadowOf(screen.caller.controller.get()).callOnActivityResult(screen.requestCode, shadow.getResultCode(), shadow.getResultIntent());
            }
            // Only a screen that the removal uncovered is resumed.
            if (wasTop && !stack.isEmpty() && !top().isFinishing()) {
                stack.get(stack.size() - 1).controller.resume();
            }
        }
        return any;
    }

    private void noteTask(Activity activity) {
        if (!(activity instanceof FragmentActivity)) {
            return;
        }
        Fragment task = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.main_container);
        // A missing fragment gives "", which is not recorded. Only changes are recorded, so a task
        // seen over many steps appears once.
        String name = task == null ? "" : task.getClass().getSimpleName();
        if (!name.isEmpty() && !name.equals(lastTask)) {
            System.out.println("HOST: task " + name);
            seen.add(name);
            lastTask = name;
        }
    }
}
