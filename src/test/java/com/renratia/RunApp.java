package com.renratia;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the app under Robolectric: runs AppLauncher through JUnitCore. The optional first
 * argument names an activity to start instead of the launcher; the ones after it are its extras,
 * name=value.
 */
public class RunApp {
    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("renratia.start", args[0]);
            // With a single argument the extras are empty and the property becomes "".
            String[] extras = new String[args.length - 1];
            System.arraycopy(args, 1, extras, 0, extras.length);
            // For example, arguments A x=1 y=2 give renratia.extras "x=1,y=2".
            System.setProperty("renratia.extras", String.join(",", extras));
        }
        Result result = JUnitCore.runClasses(AppLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.out.println("RunApp finished: failures=" + result.getFailureCount());
        // The exit status is 1 if any test failed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
