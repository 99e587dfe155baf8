/*
 * Covers the two ways a page is shown over the game: SDKWebViewDialogFragment on
 * RenraTiaGameActivity, and TocaWebView on RenraTiaUnityPlayerActivity. Tests open activities
 * through open, which records each controller so that stop can tear down whatever a test left
 * alive. Load errors and link clicks are simulated by calling the WebViewClient callbacks
 * directly. Results are read from engine calls, toasts, saved preferences and the count of close
 * callbacks.
 */
package com.renratia.sdkwebview;

import static com.renratia.DevicePart.lastEngineCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renratia.DevicePart;
import com.renratia.Host;
import com.renratia.R;
import com.renratia.activity.RenraTiaGameActivity;
import com.renratia.activity.RenraTiaUnityPlayerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The web overlay as a DialogFragment, and the version hosted through RenraTiaUnityInterface. */
@RunWith(RobolectricTestRunner.class)
public class WebOverlaysTest {
    private static final String PAGE = "https://example.com/page";

    /**
     * The controllers opened in this test, in order, so started.get(0) is the first activity the
     * test opened.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    /**
     * Counts calls to the close listener that overlay installs, so a test can check that an
     * overlay reports closing exactly once.
     */
    private int closed;

    @After
    public void stop() {
        DevicePart.idle(3000); // lets a toast run out
        for (ActivityController<?> controller : started) {
            // Skips activities that a test already destroyed itself, as the pause-and-destroy test
            // does.
            if (!((Activity) controller.get()).isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    /**
     * Runs Host.install, then builds and fully sets up an activity of the given type, recording
     * its controller for stop.
     */
    private <T extends Activity> T open(Class<T> type) {
        Host.install();
        ActivityController<T> controller = Host.track(Robolectric.buildActivity(type)).setup();
        started.add(controller);
        return controller.get();
    }

    /**
     * Runs the pending fragment transactions right away, so the dialog's view exists when the test
     * reads it.
     */
    private static SDKWebViewDialogFragment dialog(Activity game, TocaWebViewProperties props) {
        SDKWebViewDialogFragment dialog = SDKWebViewDialogFragment.newInstance(props, props.url);
        dialog.show(game.getFragmentManager(), SDKWebViewDialogFragment.DIALOG_FRAGMENT_TAG);
        game.getFragmentManager().executePendingTransactions();
        return dialog;
    }

    private static WebView webOf(SDKWebViewDialogFragment dialog) {
        // The WebView is the first child of the fragment's root view.
        return (WebView) ((ViewGroup) dialog.getView()).getChildAt(0);
    }

    private WebView overlay(Activity activity, TocaWebViewProperties.Builder props) {
        return overlay(activity, props, null);
    }

    /**
     * Shows a TocaWebView with a listener that counts closes, lets pending work run, and returns
     * the WebView by id. The result is null if nothing was shown, as in the precheck test.
     */
    private WebView overlay(Activity activity, TocaWebViewProperties.Builder props, ViewGroup root) {
        TocaWebView overlay = new TocaWebView();
        overlay.setWebViewListener(() -> closed++);
        overlay.show(activity, props.build(), root);
        DevicePart.idle(0);
        return activity.findViewById(R.id.tocawebview_webview);
    }

    /** A request for a picture of the page, not for the page itself. */
    private static WebResourceRequest image(String url) {
        // The proxy answers getUrl with the given URL and every other method with false, so the
        // request reports that it is not for the main frame.
        return (WebResourceRequest) Proxy.newProxyInstance(WebOverlaysTest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : Boolean.FALSE);
    }

    @Test
    public void dialogLoadsTheUrlAndClosesOnALoadErrorOrWhenTheGamePauses() {
        RenraTiaGameActivity game = open(RenraTiaGameActivity.class);
        TocaWebViewProperties props = new TocaWebViewProperties.Builder(PAGE).callbackDidDisappear("OnWebClosed").build();
        SDKWebViewDialogFragment dialog = dialog(game, props);
        WebView web = webOf(dialog);
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        assertTrue(dialog.getDialog().isShowing());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // An error on a picture leaves the dialog open.
        client.onReceivedError(web, image("https://example.com/logo.png"), DevicePart.error(WebViewClient.ERROR_HOST_LOOKUP));
        game.getFragmentManager().executePendingTransactions();
        assertTrue(dialog.isAdded());
        // A timeout on the page itself closes the dialog after a short delay, so pending work runs
        // before the check.
        client.onReceivedError(web, DevicePart.request(PAGE), DevicePart.error(WebViewClient.ERROR_TIMEOUT));
        game.getFragmentManager().executePendingTransactions();
        DevicePart.idle(100);
        assertFalse(dialog.isAdded());
        // The dialog is already gone, and this extra error must go through without failing.
        client.onReceivedError(web, DevicePart.request(PAGE), DevicePart.error(WebViewClient.ERROR_TIMEOUT)); // a late one

        // Exactly one toast is shown, and callbackDidDisappear reaches the engine as a message to
        // TocaGrowTool with an empty argument.
        assertEquals("The page could not be loaded.", DevicePart.toast(game));
        assertEquals("UnitySendMessage(TocaGrowTool, OnWebClosed, )", lastEngineCall());

        dialog = dialog(game, props);
        // Pausing the game dismisses a second dialog and saves its URL under savedUrlKey.
        started.get(0).pause();
        game.getFragmentManager().executePendingTransactions();
        assertFalse(dialog.isAdded());
        assertEquals(PAGE, game.getSharedPreferences(game.getPackageName(), 0).getString(SDKWebViewDialogFragment.savedUrlKey, null));
    }

    @Test
    public void overlayOnTheUnityPlayerActivityPausesTheEngineUntilBackOrDestroy() {
        RenraTiaUnityPlayerActivity activity = open(RenraTiaUnityPlayerActivity.class);
        // precheckServer(false) skips the server check so that the page loads at once. By default
        // the home-button parameter is appended, mixed content runs in compatibility mode, and the
        // engine is paused.
        WebView web = overlay(activity, new TocaWebViewProperties.Builder(PAGE).precheckServer(false));
        assertEquals(PAGE + "?showHomeButton=true", shadowOf(web).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, web.getSettings().getMixedContentMode());
        assertEquals("pause()", lastEngineCall());

        // Back closes only the overlay: the view is removed and destroyed, the activity keeps
        // running, and the engine resumes.
        activity.onBackPressed();
        assertNull(activity.findViewById(R.id.tocawebview_webview));
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertFalse(activity.isFinishing());
        assertEquals("resume()", lastEngineCall());

        overlay(activity, new TocaWebViewProperties.Builder(PAGE).precheckServer(false));
        // Destroying the activity closes the second overlay. The count of 2 is one close from Back
        // and one from destroy.
        started.get(0).pause().stop().destroy();
        assertEquals(2, closed);
    }

    @Test
    public void overlayClosesOnceWhenThePageFailsButNotWhenAPictureDoes() {
        RenraTiaUnityPlayerActivity activity = open(RenraTiaUnityPlayerActivity.class);
        WebView web = overlay(activity, new TocaWebViewProperties.Builder(PAGE).precheckServer(false));
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onReceivedError(web, image("https://example.com/logo.png"), DevicePart.error(WebViewClient.ERROR_HOST_LOOKUP));
        assertEquals(web, activity.findViewById(R.id.tocawebview_webview));

        // Two page errors in a row close the overlay only once.
        client.onReceivedError(web, DevicePart.request(PAGE), DevicePart.error(WebViewClient.ERROR_CONNECT));
        client.onReceivedError(web, DevicePart.request(PAGE), DevicePart.error(WebViewClient.ERROR_IO));
        assertNull(activity.findViewById(R.id.tocawebview_webview));
        assertEquals(1, closed);
    }

    @Test
    public void overlayGivenTheScreensContentAsRootShowsOverItAndCloses() {
        RenraTiaUnityPlayerActivity activity = open(RenraTiaUnityPlayerActivity.class);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // With the screen's content view given as root, the overlay shows over it.
        // appendHomeButtonParameter(false) leaves the URL unchanged, and after Back the content
        // view is still in place.
        assertEquals(PAGE, shadowOf(overlay(activity, new TocaWebViewProperties.Builder(PAGE).precheckServer(false).appendHomeButtonParameter(false), content)).getLastLoadedUrl());
        activity.onBackPressed();
        assertNull(activity.findViewById(R.id.tocawebview_webview));
        assertEquals(content, activity.findViewById(android.R.id.content));
    }

    @Test
    public void bothSendACustomLinkToTheEngineOnceAndClose() {
        // forwardNonHttpLinks(true) makes a link that is not http go to the engine as
        // OnWebViewCustomLink and closes the page. The same properties serve both kinds of
        // overlay.
        TocaWebViewProperties.Builder props = new TocaWebViewProperties.Builder(PAGE).precheckServer(false).forwardNonHttpLinks(true);
        WebView web = overlay(open(RenraTiaUnityPlayerActivity.class), props);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, DevicePart.request("renratia://shop/1"));
        assertEquals(1, closed);

        RenraTiaGameActivity game = open(RenraTiaGameActivity.class);
        SDKWebViewDialogFragment dialog = dialog(game, props.build());
        web = webOf(dialog);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, DevicePart.request("renratia://shop/2"));
        game.getFragmentManager().executePendingTransactions();
        assertFalse(dialog.isAdded());

        List<String> engine = DevicePart.engine();
        // Counting each message shows that each link is sent exactly once, not once per layer.
        assertEquals(1, Collections.frequency(engine, "UnitySendMessage(TocaGrowTool, OnWebViewCustomLink, renratia://shop/1)"));
        assertEquals(1, Collections.frequency(engine, "UnitySendMessage(TocaGrowTool, OnWebViewCustomLink, renratia://shop/2)"));
    }

    @Test
    public void thePrecheckPingsTheServerAtThePortOfTheUrl() throws Exception {
        RenraTiaUnityPlayerActivity activity = open(RenraTiaUnityPlayerActivity.class);
        String url;
        // A local socket listens on a free port. The precheck connects to the port in the URL, so
        // the page loads only because that exact port is open.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            url = "http://127.0.0.1:" + server.getLocalPort() + "/page";
            WebView web = overlay(activity, new TocaWebViewProperties.Builder(url).appendHomeButtonParameter(false));
            assertEquals(url, shadowOf(web).getLastLoadedUrl());
            activity.onBackPressed();
        }
        // Once the socket is closed, the precheck fails: no WebView is shown, and a toast reports
        // the failure after a short wait.
        assertNull(overlay(activity, new TocaWebViewProperties.Builder(url)));
        DevicePart.idle(100);
        assertEquals("The page could not be loaded.", DevicePart.toast(activity));
    }
}
