/*
 * Gives the web page a JavaScript bridge for closing the view, tracking analytics, opening links
 * or store pages and storing page preferences. The page calls handleAction with a JSON command,
 * which is routed by its "action" field; every route runs eventAction, which sends analytics to
 * Mixpanel and merges any save_to_preferences object into a Base64-encoded JSON string in the
 * app's SharedPreferences that getPreferences hands back to the page. Intents and preferences go
 * through Unity's current activity, and a close request reaches the hosting fragment through the
 * OnJavascriptEventListener. homeButtonIsAvailable writes the fragment's static close-on-pause
 * flag.
 */
package com.renratia.sdkwebview;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import com.renratia.Logging;
import com.renratia.plugin.LegacyDeviceInfo;
import com.renratia.plugin.Mixpanel;
import com.renratia.view.TocaWebView.OnJavascriptEventListener;
import com.unity3d.player.UnityPlayer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKWebViewJavascriptInterface implements Serializable {
    /**
     * Name the page uses to reach this object, also passed as the target to UnityMessenger by the
     * fragment.
     */
    public static final String INTERFACE_NAME = "TocaGrowTool";
    private static final String TAG = SDKWebViewJavascriptInterface.class.getSimpleName();
    private static final long serialVersionUID = 465489766L;

    private static final String itunesUrl = "itunes_url";
    private static final String googleplayUrl = "googleplay_url";
    private static final String kindleUrl = "kindle_url";
    /**
     * Key of the link target that urlExternalAction reads; googleplay_url and kindle_url are only
     * tested for presence by determinePlatform.
     */
    private static final String webUrl = "web_url";
    private static final String growToolWebClientPreferencesKey = "growToolWebClientPreferences";

    /**
     * getStorePackageName turns these into store package names; Unknown and Nabi have no store and
     * give "".
     */
    public enum Platform {
        Unknown,
        GooglePlay,
        Kindle,
        KindleFreeTime,
        Nabi,
        AmazonTeal;
    }

    /**
     * Values returned by getActionType for the action strings; actionTypeInvalid means no action
     * string at all.
     */
    public enum ActionType {
        actionTypeClose,
        actionTypeEvent,
        actionTypeLink,
        actionTypeStore,
        actionTypeVideo,
        actionTypePrefs,
        actionTypeOther,
        actionTypeInvalid;
    }

    private OnJavascriptEventListener listener;

    /**
     * The listener may be null, in which case closeWebView only tracks and saves.
     */
    public SDKWebViewJavascriptInterface(OnJavascriptEventListener _listener) {
        listener = _listener;
    }

    public String getInterfaceName() {
        return INTERFACE_NAME;
    }

    /**
     * Sets the fragment's close-on-pause flag to true; the message is only logged.
     */
    @JavascriptInterface
    public void homeButtonIsAvailable(String message) {
        Logging.log(TAG, "JavascriptInterface.homeButtonIsAvailable(" + message + ")");
        SDKWebViewDialogFragment.ShouldCloseWebViewOnPause = true;
    }

    /**
     * Returns the decoded JSON text of the stored preferences, or "" when none are stored.
     */
    @JavascriptInterface
    public String getPreferences() {
        Logging.log(TAG, "JavascriptInterface.getPreferences()");
        return getWebClientPreferences();
    }

    @JavascriptInterface
    public String isNativeAvailable() {
        Logging.log(TAG, "JavascriptInterface.isNativeAvailable()");
        // A fixed "true" that lets the page check that the native bridge is there.
        return "true";
    }

    @JavascriptInterface
    public void handleAction(String json) {
        Logging.log(TAG, "JavascriptInterface.handleAction(" + json + ")");
        try {
            JSONObject jsonObject = new JSONObject(json);
            String action_type = jsonObject.getString("action");

            if (action_type.equalsIgnoreCase("closeAction")) {
                closeWebView(jsonObject);
            } else if (action_type.equalsIgnoreCase("linkAction")) {
                urlExternalAction(jsonObject);
            } else if (action_type.equalsIgnoreCase("eventAction")) {
                eventAction(jsonObject);
            } else if (action_type.equalsIgnoreCase("videoAction")) {
                videoAction(jsonObject);
            } else if (action_type.equalsIgnoreCase("storeAction")) {
                openStoreAction(jsonObject);
            } else {
                Logging.log(TAG, "Invalid action: " + ((action_type == null) ? "null" : action_type));
            }
        } catch (JSONException e) {
            Logging.logErrorWithException(TAG, "JSONException", e);
        }
    }

    public void closeWebView(JSONObject jsonObject) {
        Logging.logError(TAG, "closeWebView(" + ((jsonObject != null) ? jsonObject.toString() : "null") + ")");
        // Tracking and saving run before the listener, so they happen before the dialog is
        // dismissed.
        eventAction(jsonObject);
        if (listener != null) {
            listener.onJavascriptCloseEvent();
        }
    }

    /**
     * jsonObject must be non-null. Example: {"analytics":{"event_name":"tap"}} calls
     * trackEvent("tap"), and adding "event_properties":{...} sends those properties too; missing
     * analytics skips tracking, but preferences are saved in every case.
     */
    public void eventAction(JSONObject jsonObject) {
        if (!jsonObject.isNull("analytics")) {
            try {
                JSONObject analytics = jsonObject.getJSONObject("analytics");
                String eventName = analytics.getString("event_name");
                if (eventName.isEmpty() || eventName == null) {
                    Logging.logError(TAG, "Error in analytics. Json could not be parsed.");
                } else {
                    if (analytics.isNull("event_properties")) {
                        Mixpanel.trackEvent(analytics.getString("event_name"));
                    } else {
                        Mixpanel.trackEventWithPropertiesJSONObject(eventName, analytics.getJSONObject("event_properties"));
                    }
                }
            } catch (JSONException e) {
                Logging.logErrorWithException(TAG, "JSONException", e);
            }
        } else {
            Logging.log(TAG, "No analytics data. Skip tracking.");
        }

        saveWebClientPreferences(jsonObject);
    }

    public void videoAction(JSONObject jsonObject) {
        // Video actions are only tracked and saved; nothing is played.
        eventAction(jsonObject);
    }

    /**
     * Opens store_url in a store app, preferring the package this device's store reports; with no
     * match it falls back to urlExternalAction, which reads web_url, not store_url.
     */
    public void openStoreAction(JSONObject jsonObject) {
        boolean storeFound = false;

        String expectedStorePackage = LegacyDeviceInfo.getAppStoreName(getActivity());

        Logging.log(TAG, "Expected store: " + expectedStorePackage);

        String urlString = "";
        try {
            // A missing store_url is logged and leaves the empty string, which is then parsed as
            // the URI.
            urlString = jsonObject.getString("store_url");
            Logging.log(TAG, "Store url: " + urlString);
        } catch (JSONException e) {
            Logging.logErrorWithException(TAG, "JSONException", e);
        }

        Uri uri = Uri.parse(urlString);
        Intent goToStore = new Intent(Intent.ACTION_VIEW, uri);
        // The store opens in its own task; an existing task for it is reset to its root if needed.
        goToStore.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        final PackageManager manager = UnityPlayer.currentActivity.getPackageManager();
        final List<ResolveInfo> availableActivities = manager.queryIntentActivities(goToStore, 0);

        // Takes the first match. Example: expected "com.android.vending" with a browser and the
        // Play Store resolving the URI skips the browser and pins the Play Store with
        // setComponent, so no chooser appears; a null expected name takes the first resolving app.
        for (final ResolveInfo app : availableActivities) {
            Logging.log(TAG, "Found applications: " + app.activityInfo.applicationInfo.packageName);

            if (expectedStorePackage == null) {
                goToStore.setComponent(new ComponentName(app.activityInfo.applicationInfo.packageName, app.activityInfo.name));
                storeFound = true;
                break;
            }

            if (app.activityInfo.applicationInfo.packageName.startsWith(expectedStorePackage)) {
                Logging.log(TAG, "Using: " + app.activityInfo.applicationInfo.packageName);
                goToStore.setComponent(new ComponentName(app.activityInfo.applicationInfo.packageName, app.activityInfo.name));
                storeFound = true;
                break;
            }
        }

        // If no matching store app was found, fall back to opening the web url
        if (storeFound) {
            // Tracking happens here only on success; the fallback's urlExternalAction tracks by
            // itself, so the event is recorded once either way.
            eventAction(jsonObject);
            getActivity().startActivity(goToStore);
        } else {
            urlExternalAction(jsonObject);
        }
    }

    /**
     * Unity's current activity serves as the Context for intents and preferences; each caller
     * relies on it being non-null.
     */
    public Context getActivity() {
        return UnityPlayer.currentActivity;
    }

    public void urlExternalAction(JSONObject jsonObject) {
        // Tracks and saves first, before any launch is tried.
        eventAction(jsonObject);
        String url = "";

        try {
            url = jsonObject.getString(webUrl);
        } catch (JSONException e) {
            Logging.logErrorWithException(TAG, "JSONException", e);
        }

        // Matched in any case, so "COM.example.app" is also treated as a package name.
        if (url.toLowerCase().startsWith("com.")) {
            // Values starting with "com." are treated as package names to launch
            Intent packageIntent = getActivity().getPackageManager().getLaunchIntentForPackage(url);
            // null when the package is not installed or has no launch activity; the failure is
            // only logged.
            if (packageIntent != null) {
                getActivity().startActivity(packageIntent);
            } else {
                Logging.logError(TAG, "The package " + url + " cannot be launched.");
            }
        } else {
            // Any other value, including the empty string from a missing web_url, is sent as an
            // ACTION_VIEW intent, and the case where no app handles it is logged.
            Uri uri = Uri.parse(url);
            Intent implicitIntent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                getActivity().startActivity(implicitIntent);
            } catch (ActivityNotFoundException e) {
                Logging.logErrorWithException(TAG, "No app can open " + url, e);
            }
        }
    }

    /**
     * Example: Kindle, KindleFreeTime and AmazonTeal all give the Amazon store package; Unknown
     * and Nabi give "".
     */
    public String getStorePackageName(Platform platform) {
        String packageName = "";
        switch (platform) {
            case GooglePlay:
                packageName = "com.android.vending";
                break;
            case Kindle:
            case KindleFreeTime:
            case AmazonTeal:
                packageName = "com.amazon.venezia";
                break;
        }
        return packageName;
    }

    /**
     * Same names as handleAction plus prefsAction, in any case; a missing action reads as "" and
     * gives actionTypeInvalid, and unknown names give actionTypeOther.
     */
    public ActionType getActionType(JSONObject jsonObject) {
        String actionString = "";

        try {
            actionString = jsonObject.getString("action");
        } catch (JSONException e) {
            Logging.logErrorWithException(TAG, "JSONException", e);
        }

        return (actionString.equalsIgnoreCase("") ? ActionType.actionTypeInvalid :
                (actionString.equalsIgnoreCase("closeAction") ? ActionType.actionTypeClose :
                        (actionString.equalsIgnoreCase("linkAction") ? ActionType.actionTypeLink :
                                (actionString.equalsIgnoreCase("eventAction") ? ActionType.actionTypeEvent :
                                        (actionString.equalsIgnoreCase("storeAction") ? ActionType.actionTypeStore :
                                                (actionString.equalsIgnoreCase("videoAction") ? ActionType.actionTypeVideo :
                                                        (actionString.equalsIgnoreCase("prefsAction") ? ActionType.actionTypePrefs :
                                                                ActionType.actionTypeOther)))))));
    }

    /**
     * googleplay_url wins when both keys are present; only GooglePlay, Kindle or Unknown can come
     * back.
     */
    public Platform determinePlatform(JSONObject base) {
        Platform result = Platform.Unknown;

        if (!base.isNull(googleplayUrl)) {
            result = Platform.GooglePlay;
        } else if (!base.isNull(kindleUrl)) {
            result = Platform.Kindle;
        }

        return result;
    }

    public String getWebClientPreferences() {
        // Same package-named preferences file that the fragment's SaveUrlIntoSharedPrefs writes
        // to.
        SharedPreferences prefs = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
        Map<String, ?> keys = prefs.getAll();

        // Prints every stored entry, not only the web client preferences, to standard output.
        for (Map.Entry<String, ?> entry : keys.entrySet()) {
            System.out.println(entry.getKey() + "/" + entry.getValue());
        }
        String preferences = prefs.getString(growToolWebClientPreferencesKey, "");
        if (!preferences.equalsIgnoreCase("")) {
            // The stored value is Base64 of the JSON text, so it is decoded back into a string
            // here.
            byte[] value = Base64.decode(preferences, Base64.DEFAULT);
            preferences = new String(value);
        }

        return preferences;
    }

    /**
     * Merges save_to_preferences into the stored object key by key, new keys last so they win:
     * stored {"a":1,"b":2} plus {"b":3} gives {"a":1,"b":3}. Nested objects are replaced whole,
     * not merged; bad stored JSON or a non-object value is logged and nothing is written.
     */
    public void saveWebClientPreferences(JSONObject base) {
        if (!base.isNull("save_to_preferences")) {
            try {
                String preferences = getWebClientPreferences();
                ArrayList<JSONObject> allSettings = new ArrayList<JSONObject>();
                if (!preferences.isEmpty()) {
                    allSettings.add(new JSONObject(preferences));
                }
                allSettings.add(base.getJSONObject("save_to_preferences"));

                JSONObject combinedSettings = new JSONObject();

                for (JSONObject obj : allSettings) {
                    Iterator keys = obj.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        combinedSettings.put(key, obj.get(key));
                    }
                }

                byte[] data = combinedSettings.toString().getBytes();
                // Base64.DEFAULT adds line breaks, which the DEFAULT decode in
                // getWebClientPreferences accepts.
                byte[] encodedValue = Base64.encode(data, Base64.DEFAULT);
                String values = new String(encodedValue);

                SharedPreferences sharedPreferences = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString(growToolWebClientPreferencesKey, values);
                editor.commit();
            } catch (JSONException e) {
                Logging.logErrorWithException(TAG, "Invalid JSON format for server preferences. Expected type: json dictionary", e);
            }
        }
    }
}
