/*
 * Shows a full-screen web page over a game activity, pausing Unity while it is open and resuming
 * it on close. show optionally checks connectivity, registers with the default EventBus and the
 * activity's back-button hook, then on the UI thread inflates the overlay, configures the WebView,
 * adds the JavaScript bridge and loads the URL with a lang and optional showHomeButton query
 * parameter. The close button, the bridge's close event, the back button, a DESTROY lifecycle
 * event, a failed main-page load and a forwarded non-http link all end in destroy. destroy unhooks
 * everything, removes the overlay on the UI thread and notifies the listener.
 */
package com.renratia.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.Toast;

import com.renratia.Logging;
import com.renratia.R;
import com.renratia.activity.RenraTiaGameActivity;
import com.renratia.events.Events;
import com.renratia.sdkwebview.SDKWebViewJavascriptInterface;
import com.renratia.sdkwebview.TocaWebViewProperties;
import com.renratia.utils.UnityMessenger;
import com.renratia.utils.ViewUtil;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Registered as the game activity's back-button listener while the overlay is open, so a back
 * press closes the overlay.
 */
public class TocaWebView implements RenraTiaGameActivity.BackButtonListener {
    private static final String TAG = TocaWebView.class.getSimpleName();
    /**
     * Properties of the current show call; read later by the client callbacks and
     * toastFailAndAbort, so they must be set before either runs.
     */
    private TocaWebViewProperties mProps;

    /**
     * The WebView and the two views below belong to the current overlay; they are null before
     * show's UI runnable runs and after destroy.
     */
    private WebView mWebView;
    private View mSurfaceCurtain;
    private ImageButton mCloseButton;

    private ViewGroup mWebViewRootContainer;
    /**
     * Activity given to show; destroy uses it to reach the root container and clears it on the UI
     * thread, which makes a repeated destroy skip the view removal.
     */
    private Activity mContext;

    /**
     * Shows a failure toast and reports through the properties' callbackDidDisappear that the
     * overlay is gone, so the Unity side can continue although nothing appeared. It runs before
     * any EventBus registration or Unity pause, so there is nothing to undo.
     */
    private void toastFailAndAbort(final Activity context, final String msg) {
        final TocaToast toaster = TocaToast.getInstance();
        toaster.toastMessage(context, msg, TocaToast.ToastIcon.FAIL, Toast.LENGTH_SHORT);
        UnityMessenger.sendMessage("TocaGrowTool", mProps.callbackDidDisappear, "ok");
    }

    /**
     * The properties must not be null. When the precheck aborts, show returns before registering
     * or pausing anything. All view work is posted to the UI thread, so when called from another
     * thread the final log line can run before the overlay is actually added.
     */
    public void show(final Activity context, final TocaWebViewProperties tags, final ViewGroup root) {
        Logging.log(TAG, "TocaWebView.show with properties: " + tags.toString());
        mContext = context;
        mProps = tags;

        // The precheck only runs when the properties ask for it; otherwise show proceeds even
        // offline and relies on onReceivedError to close the overlay.
        if (tags.precheckServer == true) {
            if (!hasConnection(context)) {
                toastFailAndAbort(context, context.getString(R.string.no_internet_connection));
                return;
            }
            if (!pingServer(tags.url)) {
                toastFailAndAbort(context, context.getString(R.string.web_cant_load_url));
                return;
            }
        }

        // Registration lets onLifecycleEvent receive lifecycle events, and destroy undoes it.
        // EventBus rejects registering the same instance twice, so show must not run again on this
        // instance before destroy.
        EventBus.getDefault().register(this);

        // Only this activity type has the back-button hook; in any other activity the overlay has
        // no back handling.
        if (context instanceof RenraTiaGameActivity) {
            RenraTiaGameActivity activity = (RenraTiaGameActivity) context;
            activity.setBackButtonListener(this);
        }

        // Posted before the UI work, so Unity is paused before the page starts loading.
        pauseUnity();

        // Run all ui instructions on UI thread when show is called
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Inflate root container
                mWebViewRootContainer = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.tocawebview_layout, root, false);

                mSurfaceCurtain = mWebViewRootContainer.findViewById(R.id.tocawebview_surface_curtain);

                mCloseButton = mWebViewRootContainer.findViewById(R.id.tocawebview_close);

                // Handle the close button natively if requested, otherwise hide it
                if (mProps.nativeCloseButton == true) {
                    mCloseButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TocaWebView.this.destroy();
                        }
                    });
                } else {
                    mCloseButton.setVisibility(View.GONE);
                }

                // Remote debugging of page content is turned on only for debuggable builds on API
                // 19 and above, where this call exists.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                        && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                    Logging.log(TAG, "Setting Webview Debugging Enabled: true");
                    WebView.setWebContentsDebuggingEnabled(true);
                }

                mWebView = mWebViewRootContainer.findViewById(R.id.tocawebview_webview);
                // Clearing the cache, disk files included, on every show makes the page load fresh
                // each time.
                mWebView.clearCache(true);
                mWebView.getSettings().setDatabaseEnabled(true);
                mWebView.getSettings().setDomStorageEnabled(true);
                mWebView.getSettings().setJavaScriptEnabled(true);
                // With multiple windows off, links that target a new window load in this same
                // WebView.
                mWebView.getSettings().setSupportMultipleWindows(false);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Logging.log(TAG, "Allowing mixed content for WebView");
                    // On API 21 and later, mixed content is blocked by default; compatibility mode
                    // lets a secure page still load some insecure subresources, such as images.
                    mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                    mWebView.getSettings().setAllowContentAccess(true);
                }
                
                // Page script can call the bridge named "TocaGrowTool" to close the overlay. The
                // bridge methods come from SDKWebViewJavascriptInterface.
                mWebView.addJavascriptInterface(new SDKWebViewJavascriptInterface(new OnJavascriptEventListener() {
                    @Override
                    public void onJavascriptCloseEvent() {
                        Logging.log(TAG, "onjavascriptCloseEvent()");
                        TocaWebView.this.destroy();
                    }
                }), "TocaGrowTool");
                // lang is always requested and showHomeButton only when the properties ask for it.
                // This final URL is also what TocaWebViewClient compares failing URLs against.
                String loadUrl = appendParams(mProps.url, true, mProps.appendHomeButtonParam);
                mWebView.setWebViewClient(new TocaWebViewClient(loadUrl));
                mWebView.setWebChromeClient(new TocaWebChromeClient(Logging.isDebuggingEnabled()));

                ViewUtil.getRootContainer(mContext).addView(mWebViewRootContainer);

                Logging.log(TAG, "WebView loading url: " + loadUrl);
                mWebView.loadUrl(loadUrl);
                // Set Cookies enabled on web view
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Third-party cookies are a per-WebView setting available from API 21; the
                    // general cookie switch below applies process-wide.
                    CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
                }
                CookieManager.getInstance().setAcceptCookie(true);
            }
        });
        Logging.log(TAG, "WebView root container added.");
    }

    /**
     * Reports a network only when the app holds ACCESS_NETWORK_STATE and the active network is
     * connected or connecting. Without that permission it returns false, so the precheck treats
     * the device as offline. The boxed result is never null.
     */
    private Boolean hasConnection(final Context context) {
        int perm = context.checkCallingOrSelfPermission ("android.permission.ACCESS_NETWORK_STATE");
        if (perm == PackageManager.PERMISSION_GRANTED) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                return true;
            }
        } else {
            return false;
        }
        return false;
    }

    private boolean pingServer(final String urlString) {
        return true;
    }

    /**
     * Adds each parameter only when the URL lacks it, so a caller-supplied lang or showHomeButton
     * wins. Example: a URL whose query is a=1, under an en-US default locale, gets both parameters
     * and ends with a=1&showHomeButton=true&lang=en-US. Any exception, such as querying an opaque
     * URI, makes it return the input unchanged.
     */
    private String appendParams(String input, boolean addLang, boolean addHomeButton) {
        Logging.log(TAG, "appendParams(" + input + ", " + addLang + ", " + addHomeButton + ")");

        if (addLang == false && addHomeButton == false) {
            return input;
        }

        try {
            Uri inuri = Uri.parse(input);
            if (addHomeButton == true && inuri.getQueryParameter("showHomeButton") == null) {
                Logging.log(TAG, "appendParams => adding showHomeButton parameter");
                inuri = inuri.buildUpon().appendQueryParameter("showHomeButton", "true").build();
            }

            if (addLang == true && inuri.getQueryParameter("lang") == null) {
                Logging.log(TAG, "appendParams => adding lang parameter");
                // The value is language and country joined by a dash; a locale without a country
                // gives a trailing dash, such as en-.
                inuri = inuri.buildUpon().appendQueryParameter("lang", String.format("%s-%s", Locale.getDefault().getLanguage(),
                        Locale.getDefault().getCountry())).build();
            }
            String res = inuri.toString();
            Logging.log(TAG, "appendParams => returning: '" + res + "'");
            return res;

        } catch (Exception e) {
            Logging.log(TAG, "appendParams => Exception while adding params to webview URI: " + e.getMessage());
        }
        return input;
    }

    /**
     * Notified each time destroy runs.
     */
    private TocaWebViewListener listener;
    public interface TocaWebViewListener {
        void onWebViewClose();
    }

    public void setWebViewListener(TocaWebViewListener listener) {
        this.listener = listener;
    }

    /**
     * Can run from any thread, and more than once, because each step checks or tolerates null
     * fields. View removal and WebView destruction are posted to the UI thread with a captured
     * WebView, since mWebView is nulled on the calling thread right after posting. Resume events
     * are posted both from the UI runnable and at the end here.
     */
    private void destroy() {
        Logging.log(TAG, "destroy() -> Resuming unity and killing webview");
        if (mCloseButton != null) {
            mCloseButton.setOnClickListener(null);
        }
        // Guarded so a repeated destroy does not try to unregister again.
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (mContext != null) {
            if (mContext instanceof RenraTiaGameActivity) {
                RenraTiaGameActivity activity = (RenraTiaGameActivity) mContext;
                activity.setBackButtonListener(null);
            }

            final WebView webView = mWebView;
            mContext.runOnUiThread(() -> {
                // mContext is read again on the UI thread; the first runnable to run clears it, so
                // a runnable from a repeated destroy skips the removal.
                if(mContext != null) {
                    // Kill the webview from the view hierarchy
                    Logging.log(TAG, "destroy() -> Removing view!");
                    ViewGroup root = ViewUtil.getRootContainer(mContext);
                    if (root != null) {
                        root.removeView(mWebViewRootContainer);
                        root.requestLayout();
                    } else {
                        Logging.log(TAG, "Failed to get root container, can't remove root container.");
                    }
                    mWebViewRootContainer = null;
                    if (webView != null) {
                        webView.destroy();
                    }
                    mContext = null;
                }
                resumeUnity();
            });
        }

        mWebView = null;
        mSurfaceCurtain = null;
        mCloseButton = null;
        // Notify the listener
        if (listener != null) {
            listener.onWebViewClose();
        }
        resumeUnity();
    }

    private void pauseUnity() {
        EventBus.getDefault().post(new Events.PauseUnityEvent());
    }

    private void resumeUnity() {
        EventBus.getDefault().post(new Events.ResumeUnityEvent());
    }


    /**
     * Callback handed to the JavaScript bridge; show's implementation closes the overlay.
     */
    public interface OnJavascriptEventListener {
        void onJavascriptCloseEvent();
    }

    /**
     * Toasts the generic load failure without an icon, using the activity before destroy clears
     * it, then closes the overlay; the detailed message only reaches the log.
     */
    private void onWebViewError(final String err) {
        Logging.log(TAG, String.format("WebView received error: %s. Dismissing webview dialog.", err));
        if (mContext != null) {
            TocaToast.getInstance().toastMessage(mContext, mContext.getString(R.string.web_cant_load_url),
                    TocaToast.ToastIcon.NONE, Toast.LENGTH_LONG);
        }
        destroy();
    }

    /**
     * Holds the final URL built in show so that the error callbacks can tell a main-page failure
     * from a subresource failure.
     */
    private class TocaWebViewClient extends WebViewClient {
        private String originalUrl;

        public TocaWebViewClient(String originalUrl) {
            this.originalUrl = originalUrl;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Logging.log(TAG, "shouldOverrideUrlLoading for " + request.getUrl().toString() + ". tags.shouldForwardInternalHrfs() -> " + mProps.forwardNonHttpLinks);
            // The super call passes the URL on to the String overload below, which hands any
            // non-http(s) scheme to Unity and closes the overlay.
            boolean r = super.shouldOverrideUrlLoading(view, request);
            Logging.log(TAG, "Should Override Url Loading => " + r);
            return r;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logging.log(TAG, "shouldOverrideUrlLoading for " + url + ". tags.shouldForwardInternalHrfs() -> " + mProps.forwardNonHttpLinks);
            if (mProps.forwardNonHttpLinks
                    && url != null
                    && url.toLowerCase().startsWith("http") == false) {
                UnityMessenger.sendMessage("TocaGrowTool", "OnWebViewCustomLink", url);
                destroy();
                // Returning true stops the WebView from loading the link itself.
                return true;
            }

            // The base class returns false, letting the WebView load the URL normally.
            boolean r = super.shouldOverrideUrlLoading(view, url);
            Logging.log(TAG, "Should Override Url Loading => " + r);
            return r;
        }

        /**
         * Called on API 23 and later, where this overload replaces the int-code one below, which
         * older releases use.
         */
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            Logging.log(TAG, "onReceivedError: " + error.toString());
            // Only these connection and URL codes can close the overlay; any other code is handed
            // to the base class.
            switch(error.getErrorCode()) {
                case WebViewClient.ERROR_CONNECT:  // = -6;
                case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:  // = -11;
                case WebViewClient.ERROR_FILE_NOT_FOUND:  // = -14;
                case WebViewClient.ERROR_HOST_LOOKUP:  // = -2;
                case WebViewClient.ERROR_IO:  // = -7;
                case WebViewClient.ERROR_TIMEOUT:  // = -8;
                case WebViewClient.ERROR_UNKNOWN:  // = -1;
                case WebViewClient.ERROR_BAD_URL:  // = -12;
                    // Only failures for the exact URL loaded by show(), with its added parameters,
                    // close the overlay. Subresource failures are only logged.
                    if (request.getUrl().toString().equals(originalUrl)) {
                        final String msg = String.format("Failed to load: %s, Error code: %s (%s)", request.getUrl().toString(),
                                error.getDescription(), error.getErrorCode());
                        TocaWebView.this.onWebViewError(msg);
                    } else {
                        Logging.log(TAG, "onReceivedError for " + request.getUrl().toString() + " will be ignored (original: " + originalUrl + ")");
                    }
                    break;
                default:
                    super.onReceivedError(view, request, error);
                    break;
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Logging.log(TAG, "onReceivedError(view, " + errorCode + ", '" + description + "', " + failingUrl + ")");
            switch(errorCode) {
                case WebViewClient.ERROR_CONNECT:  // = -6;
                case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:  // = -11;
                case WebViewClient.ERROR_FILE_NOT_FOUND:  // = -14;
                case WebViewClient.ERROR_HOST_LOOKUP:  // = -2;
                case WebViewClient.ERROR_IO:  // = -7;
                case WebViewClient.ERROR_TIMEOUT:  // = -8;
                case WebViewClient.ERROR_UNKNOWN:  // = -1;
                case WebViewClient.ERROR_BAD_URL:  // = -12;
                    // Same rule as the API 23 overload: only an exact string match with
                    // originalUrl closes the overlay.
                    if (failingUrl.equals(originalUrl)) {
                        final String msg = String.format("Failed to load: %s, Error code: %s (%s)", failingUrl,
                                description, errorCode);
                        TocaWebView.this.onWebViewError(msg);

                    } else {
                        Logging.log(TAG, "onReceivedError for " + failingUrl + " will be ignored (original: " + originalUrl + ")");
                    }
                    break;
                default:
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    break;
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            Logging.log(TAG, String.format("onReceivedHttpError for url: %s, error: %s",
                    request.getUrl().toString(), errorResponse.getStatusCode()));
            // HTTP status errors, even a 404 for the main page, are only logged and never close
            // the overlay.
            super.onReceivedHttpError(view, request, errorResponse);
        }
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Logging.log(TAG, "onReceivedSslError(view, handler, " + error.getPrimaryError() + ")");
            // The name only feeds the log; a code not listed below keeps this fallback.
            String primaryErrorName = "Unknown SSL Error";

            switch (error.getPrimaryError()) {
                case SslError.SSL_DATE_INVALID:
                    primaryErrorName = "SSL Date Invalid";
                    break;
                case SslError.SSL_EXPIRED:
                    primaryErrorName = "SSL Expired";
                    break;
                case SslError.SSL_IDMISMATCH:
                    primaryErrorName = "SSL ID Mismatch";
                    break;
                case SslError.SSL_INVALID:
                    primaryErrorName = "SSL Invalid";
                    break;
                case SslError.SSL_MAX_ERROR:
                    primaryErrorName = "SSL Max Error";
                    break;
                case SslError.SSL_NOTYETVALID:
                    primaryErrorName = "SSL Not Yet Valid";
                    break;
                case SslError.SSL_UNTRUSTED:
                    primaryErrorName = "SSL Untrusted";
                    break;
            }

            Logging.log(TAG, String.format("onReceivedSslError for url: %s. Primary error: %s (%s). Cert issued by: %s, issued to: %s",
                    error.getUrl(), primaryErrorName, error.getPrimaryError(),
                    error.getCertificate().getIssuedBy().toString(), error.getCertificate().getIssuedTo().toString()));

            // The base class cancels the request, so a page with a certificate problem does not
            // load.
            super.onReceivedSslError(view, handler, error);
        }
    }

    /**
     * Logs only error and warning console messages, and only when constructed with logging on;
     * every message is still passed to the base class.
     */
    private class TocaWebChromeClient extends WebChromeClient {
        private final String CHROMETAG = TocaWebChromeClient.class.getSimpleName();
        private boolean chatty = false;
        public TocaWebChromeClient(boolean logConsoleOutput) {
            chatty = logConsoleOutput;
        }
        public void onCloseWindow(WebView window) {
            Logging.log(CHROMETAG, "onCloseWindow()");
            super.onCloseWindow(window);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage c) {
            if(chatty && (c.messageLevel() == ConsoleMessage.MessageLevel.ERROR || c.messageLevel() == ConsoleMessage.MessageLevel.WARNING)) {
                Logging.log(TAG, "onConsoleMessage: L" + c.lineNumber() + " " + c.messageLevel().name() + ": " + c.message() + "(" + c.sourceId() + ")");
            }
            return super.onConsoleMessage(c);
        }
    }


    /**
     * Closes the overlay and returns true for every press received while registered.
     */
    @Override
    public boolean onBackButtonPressed() {
        Logging.log(TAG, "onBackButtonPressed() -> Received backbutton click from Activity. ENABLE IMMERSIVE GO!!!!");
        destroy();
        return true;
    }

    /**
     * Delivered by EventBus between show and destroy. Only DESTROY acts, closing the overlay so it
     * does not outlive its activity; RESUME and PAUSE are only logged.
     */
    @Subscribe
    public void onLifecycleEvent(Events.OnLifecycleEvent e) {
        Logging.log(TAG, String.format("onLifecycleEvent(%s)", e.getEvent()));
        switch(e.getEvent()) {
            case RESUME:
                Logging.log(TAG, "onLifecycleEvent(RESUME)");
                break;
            case PAUSE:
                Logging.log(TAG, "onLifecycleEvent(PAUSE)");
                break;
            case DESTROY:
                Logging.log(TAG, "onLifecycleEvent(DESTROY)");
                destroy();
                break;
        }
    }
}
