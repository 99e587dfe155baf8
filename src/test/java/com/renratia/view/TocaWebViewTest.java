/*
 * Tests the TocaWebView overlay in a started game activity. show() builds an overlay whose
 * listener counts closes, shows it under the given root or none, idles, and returns the overlay's
 * WebView, or null when it never appeared. The tests cover the URL the page loads, pausing and
 * resuming the engine, closing by button, back press, activity destruction, a failed page, links
 * with other schemes, and having no network; messages to the engine and toasts are read through
 * DevicePart.
 */
package com.renratia.view;

import static com.renratia.DevicePart.lastEngineCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renratia.DevicePart;
import com.renratia.Host;
import com.renratia.R;
import com.renratia.activity.RenraTiaGameActivity;
import com.renratia.sdkwebview.TocaWebViewProperties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class TocaWebViewTest {
    private static final String PAGE = "https://example.com/page";

    private ActivityController<RenraTiaGameActivity> controller;
    private RenraTiaGameActivity game;
    /**
     * Counts close callbacks; each test checks one per closed overlay.
     */
    private int closed;

    @Before
    public void start() {
        controller = Host.startGame();
        game = controller.get();
    }

    @After
    public void stop() {
        DevicePart.idle(3000); // lets a toast run out
        // The first test destroys the activity itself, so it is only torn down here when still
        // alive.
        if (!game.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private WebView show(TocaWebViewProperties.Builder props) {
        return show(props, null);
    }

    private WebView show(TocaWebViewProperties.Builder props, ViewGroup root) {
        TocaWebView overlay = new TocaWebView();
        overlay.setWebViewListener(() -> closed++);
        overlay.show(game, props.build(), root);
        DevicePart.idle(0);
        return game.findViewById(R.id.tocawebview_webview);
    }

    @Test
    public void showsThePageOverThePausedGameUntilItsCloseButtonBackOrTheGameCloses() {
        WebView web = show(new TocaWebViewProperties.Builder(PAGE).nativeCloseButton(true));
        // The page loads with the two query parameters appended to the given URL.
        assertEquals(PAGE + "?showHomeButton=true&lang=en-US", shadowOf(web).getLastLoadedUrl());
        assertEquals("pause()", lastEngineCall());

        game.findViewById(R.id.tocawebview_close).performClick();
        assertNull(game.findViewById(R.id.tocawebview_webview));
        assertEquals(1, closed);
        assertEquals("resume()", lastEngineCall());

        show(new TocaWebViewProperties.Builder(PAGE));
        game.onBackPressed();
        assertNull(game.findViewById(R.id.tocawebview_webview));
        // Back closes only the overlay; the activity keeps running.
        assertFalse(game.isFinishing());
        show(new TocaWebViewProperties.Builder(PAGE));
        // Destroying the activity with an overlay up counts as its close: button, back and this
        // make three.
        controller.pause().stop().destroy();
        assertEquals(3, closed);
    }

    @Test
    public void givenTheScreensContentAsRootItShowsOverItAndCloses() {
        ViewGroup content = game.findViewById(android.R.id.content);
        assertNotNull(show(new TocaWebViewProperties.Builder(PAGE), content));
        game.onBackPressed();
        assertNull(game.findViewById(R.id.tocawebview_webview));
        // The content view given as root stays in place once the overlay goes.
        assertEquals(content, game.findViewById(android.R.id.content));
    }

    @Test
    public void aFailedPageShowsTheMessageAndCloses() {
        WebView web = show(new TocaWebViewProperties.Builder(PAGE));
        WebViewClient client = shadowOf(web).getWebViewClient();
        // An error for some other resource, here an image, leaves the overlay open; only one for
        // the loaded page URL closes it.
        client.onReceivedError(web, DevicePart.request("https://example.com/logo.png"), DevicePart.error(WebViewClient.ERROR_HOST_LOOKUP));
        assertNotNull(game.findViewById(R.id.tocawebview_webview));

        client.onReceivedError(web, DevicePart.request(shadowOf(web).getLastLoadedUrl()), DevicePart.error(WebViewClient.ERROR_CONNECT));
        DevicePart.idle(100);
        assertNull(game.findViewById(R.id.tocawebview_webview));
        assertEquals("The page could not be loaded.", DevicePart.toast(game));
        assertEquals(1, closed);
    }

    @Test
    public void nonHttpLinksGoToTheEngineOnce() {
        WebView web = show(new TocaWebViewProperties.Builder(PAGE).forwardNonHttpLinks(true));
        WebViewClient client = shadowOf(web).getWebViewClient();
        // false lets the WebView load https links itself, so the overlay stays.
        assertFalse(client.shouldOverrideUrlLoading(web, DevicePart.request("https://example.com/next")));
        assertNotNull(game.findViewById(R.id.tocawebview_webview));

        client.shouldOverrideUrlLoading(web, DevicePart.request("renratia://shop/7"));
        String message = "UnitySendMessage(TocaGrowTool, OnWebViewCustomLink, renratia://shop/7)";
        // The link reaches the engine exactly once, and the overlay closes after it.
        assertEquals(1, Collections.frequency(DevicePart.engine(), message));
        assertNull(game.findViewById(R.id.tocawebview_webview));
        assertEquals(1, closed);
    }

    @Test
    public void offlineItShowsNoInternetAndTellsTheEngine() {
        ConnectivityManager connectivity = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the overlay sees the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        show(new TocaWebViewProperties.Builder(PAGE).callbackDidDisappear("OnWebClosed"));
        assertNull(game.findViewById(R.id.tocawebview_webview));
        assertEquals("No internet connection.", DevicePart.toast(game));
        assertEquals(View.VISIBLE, game.findViewById(R.id.toca_toast_icon).getVisibility());
        // The callback named by callbackDidDisappear still goes out, with ok, though the page
        // never showed.
        assertEquals("UnitySendMessage(TocaGrowTool, OnWebClosed, ok)", lastEngineCall());
    }
}
