/*
 * Wraps Android's Log behind one process-wide flag. Debug, warning and error messages reach Log
 * only between enableDebugging() and disableDebugging(). At other times they are dropped without
 * any output.
 */
package com.renratia;

import android.util.Log;

public class Logging {
    private static boolean isDebug = false;

    public static boolean isDebuggingEnabled(){
        return isDebug;
    }

    public static void enableDebugging() {
        isDebug = true;
    }

    public static void disableDebugging() {
        isDebug = false;
    }

    public static void log(String tag, String message) {
        if(isDebug)
            Log.d(tag, message);
    }

    public static void logWarning(String tag, String message){
        if(isDebug)
            Log.w(tag, message);
    }

    public static void logError(String tag, String message){
        logError(tag, message, null);
    }

    public static void logErrorWithException(String tag, String message, Exception ex) {
        logError(tag, message, ex);
    }

    /**
     * Both error overloads end up here. A null exception selects the two-argument Log.e, so no
     * stack trace is printed.
     */
    public static void logError(String tag, String message, Exception ex) {
        if (isDebug) {
            if(ex != null)
                Log.e(tag, message, ex);
            else
                Log.e(tag, message);
        }
    }
}
