/*
 * Drives the JavaScript interface that a TocaWebView exposes as TocaGrowTool, calling it the way a
 * page's script would. Before each test the game starts, the overlay is shown for a fixed URL, and
 * the interface is taken from the WebView shadow; after each test the game is torn down. Each
 * request goes to handleAction as JSON. Its "action" field picks what happens, and optional
 * analytics and save_to_preferences fields log events and store values along the way.
 */
package com.renratia.sdkwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;

import com.renratia.DevicePart;
import com.renratia.Host;
import com.renratia.Logging;
import com.renratia.R;
import com.renratia.activity.RenraTiaGameActivity;
import com.renratia.view.TocaWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** The page's bridge, called as the page's script would call it. */
@RunWith(RobolectricTestRunner.class)
public class SDKWebViewJavascriptInterfaceTest {
    private ActivityController<RenraTiaGameActivity> controller;
    private RenraTiaGameActivity game;
    private SDKWebViewJavascriptInterface bridge;

    @Before
    public void start() {
        Logging.enableDebugging();
        controller = Host.startGame();
        game = controller.get();
        new TocaWebView().show(game, new TocaWebViewProperties.Builder("https://example.com/").build(), null);
        // Lets pending work run so that the WebView is in the layout before it is looked up by id.
        DevicePart.idle(0);
        WebView web = game.findViewById(R.id.tocawebview_webview);
        bridge = (SDKWebViewJavascriptInterface) shadowOf(web).getJavascriptInterface("TocaGrowTool");
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
    }

    /**
     * Builds a resolve entry for an activity in the given package, so that the package manager can
     * answer a market link with that store.
     */
    private static ResolveInfo activityOf(String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.name = pkg + ".Main";
        info.activityInfo.packageName = pkg;
        info.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = pkg;
        return info;
    }

    @Test
    public void thePageTracksEventsKeepsItsPreferencesOpensLinksAndCloses() {
        assertEquals("true", bridge.isNativeAvailable());
        // Before any action has saved anything, the preferences are an empty string.
        assertEquals("", bridge.getPreferences());
        // Preferences are merged key by key. The second action's tab 2 replaces tab 1 while seen
        // stays true. An event with properties is logged with its JSON, and one without is logged
        // by name only.
        bridge.handleAction("{\"action\":\"eventAction\",\"analytics\":{\"event_name\":\"opened\",\"event_properties\":{\"tab\":1}},"
                + "\"save_to_preferences\":{\"seen\":true,\"tab\":1}}");
        bridge.handleAction("{\"action\":\"videoAction\",\"analytics\":{\"event_name\":\"played\"},\"save_to_preferences\":{\"tab\":2}}");
        assertEquals(List.of("trackEvent(opened, {\"tab\":1})", "trackEvent(played)"), DevicePart.logs("Mixpanel"));
        assertEquals("{\"seen\":true,\"tab\":2}", bridge.getPreferences());
        // Stored in the package's shared preferences under growToolWebClientPreferences, as Base64
        // of the JSON.
        String stored = game.getSharedPreferences(game.getPackageName(), 0).getString("growToolWebClientPreferences", "");
        assertEquals("{\"seen\":true,\"tab\":2}", new String(Base64.decode(stored, Base64.DEFAULT)));
        bridge.handleAction("{\"action\":\"linkAction\",\"web_url\":\"https://example.com/more\"}");
        assertTrue(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/more")).filterEquals(shadowOf(game).getNextStartedActivity()));
        // With this check on, starting an intent that no app resolves throws, so the linkAction
        // below passes only if it starts no such intent.
        shadowOf(game.getApplication()).checkActivities(true); // no app opens a link without a web_url
        bridge.handleAction("{\"action\":\"linkAction\"}");
        shadowOf(game.getApplication()).checkActivities(false);

        // closeAction removes the WebView from the screen and resumes the engine.
        bridge.handleAction("{\"action\":\"closeAction\"}");
        assertNull(game.findViewById(R.id.tocawebview_webview));
        assertEquals("resume()", DevicePart.lastEngineCall());
    }

    @Test
    public void storeLinksOpenTheStoreThatInstalledTheAppElseTheWebPage() {
        String action = "{\"action\":\"storeAction\",\"store_url\":\"market://details?id=com.renratia\","
                + "\"web_url\":\"https://example.com/buy\",\"analytics\":{\"event_name\":\"store\"}}";
        // No store resolves the market link yet, so web_url opens and the analytics event is still
        // logged.
        bridge.handleAction(action);
        assertEquals(Uri.parse("https://example.com/buy"), shadowOf(game).getNextStartedActivity().getData());
        assertEquals(List.of("trackEvent(store)"), DevicePart.logs("Mixpanel"));

        PackageManager packages = game.getPackageManager();
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.renratia"));
        // Both stores resolve the market link, and the installer is set to one of them. The opened
        // intent must target that installer's package and carry the market URI.
        shadowOf(packages).addResolveInfoForIntent(market, activityOf("com.amazon.venezia"));
        shadowOf(packages).addResolveInfoForIntent(market, activityOf("com.android.vending"));
        packages.setInstallerPackageName(game.getPackageName(), "com.android.vending");
        bridge.handleAction(action);
        Intent opened = shadowOf(game).getNextStartedActivity();
        assertEquals("com.android.vending", opened.getComponent().getPackageName());
        assertEquals(market.getData(), opened.getData());
    }
}
