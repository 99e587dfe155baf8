/*
 * Shows a web page as an overlay on top of a Unity-hosted activity, pausing Unity while it is open
 * and resuming it when it closes. show() can first check connectivity and open a TCP socket to the
 * page's host. It then registers itself for back-button and lifecycle events, pauses Unity, and on
 * the UI thread inflates the layout, configures the WebView and adds it to the root container. The
 * close button, back button, JavaScript close event, main-frame load errors, forwarded non-http
 * links, onError() and activity destroy all call destroy(). The finished flag lets destroy() tear
 * down only once: it unregisters, schedules view removal and Unity resume on the UI thread, drops
 * view references and notifies the listener.
 */
package com.renratia.sdkwebview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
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
import com.renratia.activity.RenraTiaUnityInterface;
import com.renratia.utils.UnityMessenger;
import com.renratia.utils.ViewUtil;
import com.renratia.view.TocaToast;
import com.renratia.view.TocaWebView.OnJavascriptEventListener;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

public class TocaWebView
        implements RenraTiaUnityInterface.BackButtonListener, RenraTiaUnityInterface.LifecycleEventListener {
    private static final String TAG = TocaWebView.class.getSimpleName();

    /**
     * Notified from destroy() after teardown has been scheduled; set through setWebViewListener().
     */
    private TocaWebViewListener listener;
    private ImageButton mCloseButton;
    private Activity mContext;
    /**
     * Set true at the end of the first destroy() and never reset in this class, so every later
     * destroy() call returns immediately.
     */
    private boolean finished = false;

    private TocaWebViewProperties mProps;
    private View mSurfaceCurtain;
    private WebView mWebView;
    private ViewGroup mWebViewRootContainer;

    /**
     * Unity bridge looked up from the activity in show(); it can be null, and every use checks for
     * that.
     */
    private RenraTiaUnityInterface tbui;

    private String appendHomeButtonParam(final String url) {
        String outUrl = url;
        try {
            Uri uri = Uri.parse(outUrl);
            if (uri.getQueryParameter("showHomeButton") == null) {
                outUrl = uri.buildUpon()
                        .appendQueryParameter("showHomeButton", "true")
                        .build().toString();
            }
        }
        // ok, do nothing
        catch (Exception e) {}
        return outUrl;
    }

    private void destroy() {
        if (finished) {
            return;
        }
        Logging.log(TAG, "destroy() -> Resuming unity and killing webview");

        if (mCloseButton != null) {
            mCloseButton.setOnClickListener(null);
        }

        if ( tbui != null ) {
            tbui.setBackButtonListener(null);
            tbui.removeLifecycleEventListener(this);
        }

        // Keeps the WebView in a local because the field is nulled below. When destroy() runs off
        // the UI thread, that can happen before the Runnable runs.
        final WebView webView = mWebView;
        // Views may only be touched on the UI thread. resumeUnity() runs before mContext is
        // cleared because it passes the activity to the bridge.
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logging.log(TAG, "destroy() -> Removing view!");

                ViewGroup root = getRootContainer();

                if (root != null) {
                    Logging.log(TAG, "Root was found, rmoving view. mWebViewRootContainer null: " +
                            (mWebViewRootContainer == null ? "true" : "false"));
                    root.removeView(mWebViewRootContainer);
                    root.requestLayout();
                } else {
                    Logging.log(TAG, "Failed to get root container, can't remove root container.");
                }

                mWebViewRootContainer = null;
                if (webView != null) {
                    webView.destroy();
                }

                resumeUnity();
                mContext = null;
            }
        });

        //Drop the references to the views
        mWebView = null;
        mSurfaceCurtain = null;
        mCloseButton = null;

        // Set before the listener is called, so a listener that calls back into destroy() returns
        // early.
        finished = true;

        //Call listener
        if (listener != null) {
            // When destroy() runs off the UI thread, this can fire before the overlay has actually
            // been removed.
            listener.onWebViewClose();
        }
    }

    /**
     * Returns the parent of the leaf view that ViewUtil finds under the activity's content view.
     * show() adds the overlay there and destroy() removes it from the same lookup, so both must
     * resolve to the same container.
     */
    private ViewGroup getRootContainer() {
        // Get the content view of the activity
        ViewGroup content = mContext.findViewById(android.R.id.content);
        // Locate the leaf view under it and use its parent as the root
        View leafView = ViewUtil.getLeafView(content);
        return (ViewGroup) leafView.getParent();
    }
    /**
     * True only when an active network exists and is connected or connecting; no active network
     * gives false.
     */
    private Boolean hasConnection(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
    }

    /**
     * Logs before the finished check, so errors that arrive after closing still reach the log. It
     * then shows a cannot-load toast and closes.
     */
    private void onWebViewError(String msg) {
        Logging.log(TAG, String.format("WebView received error: %s. Dismissing webview dialog.", msg));
        if (finished) {
            return;
        }
        TocaToast.getInstance().toastMessage(mContext, mContext.getString(R.string.web_cant_load_url), TocaToast.ToastIcon.NONE, Toast.LENGTH_LONG);
        destroy();
    }

    private void pauseUnity() {
        if ( tbui != null )
            tbui.pauseUnity(mContext);
    }
    /**
     * Returns true only if a TCP connection to the URL's host and port opens within 1000 ms.
     * Invalid or non-http(s) URLs return false without connecting, and no HTTP request is sent. It
     * blocks the calling thread for up to the timeout.
     */
    private Boolean pingServer(@NonNull String url) {
        if (!URLUtil.isValidUrl(url)) {
            return false;
        } else if (!URLUtil.isHttpsUrl(url) && !URLUtil.isHttpUrl(url)) {
            return false;
        } else {
            Socket socket = new Socket();
            try {
                url = url.trim();
                URL u = new URL(url);

                String host = u.getHost();
                int port = u.getPort() != -1 ? u.getPort() : URLUtil.isHttpsUrl(url) ? 443 : 80;
                int timeout = 1000; // milliseconds

                // Succeeds only if the server accepts a connection in time
                socket.connect(new InetSocketAddress(host, port), timeout);
                return true;
            } catch (Exception exception) {
                Logging.log(TAG, "pingServer exception: " + exception.getMessage());
                return false;
            } finally {
                // The socket is closed on success, failure and for an unresolved host; errors
                // while closing are ignored.
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
    private void resumeUnity() {
        if ( tbui != null )
            tbui.resumeUnity(mContext);
    }
    public boolean isFinished() {
        return finished;
    }
    private boolean activityPaused = false;

    private boolean shouldPlayAtResume = false;
    private int pausedPosition = -1;

    @Override
    public void onActivityDestroy() {
        Logging.log(TAG, "onActivityDestroy()");
        // When the hosting activity goes away, the overlay closes and Unity is resumed.
        destroy();
    }
    @Override
    public void onActivityPause() {
        Logging.log(TAG, "onActivityPause()");
        activityPaused = true;
    }

    @Override
    public void onActivityResume() {
        Logging.log(TAG, "onActivityResume()");
        activityPaused = false;
    }
    // CALL BACKS IMPLEMENTATION
    @Override
    public boolean onBackButtonPressed() {
        // Returns true for every back press and restores immersive mode before closing.
        Logging.log(TAG, "onBackButtonPressed() -> Received backbutton click from Activity. ENABLE IMMERSIVE GO!!!!");

            ViewUtil.enableImmersive(mContext);
            destroy();
            return true;

    }

    public void onError() {
        Logging.log(TAG, "onError()");
        // Public close entry that behaves like every other close path.
        destroy();
    }

    public void onPause() {
        Logging.log(TAG, "onPause()");
    }

    public void onResume() {
        Logging.log(TAG, "onResume()");
    }

    public void setWebViewListener(TocaWebViewListener l) {
        listener = l;
    }

    /**
     * When precheckServer is set and a check fails, it only shows a toast and returns. No state is
     * stored and Unity keeps running.
     */
    public void show(final Activity activity, final TocaWebViewProperties webViewProperties, @Nullable final ViewGroup root) {
        if (webViewProperties.precheckServer){
            if (!hasConnection(activity)) {
                Logging.log(TAG, "Has no connection, will not display web...");
                String msg = activity.getString(R.string.no_internet_connection);
                TocaToast.getInstance().toastMessage(activity, msg, TocaToast.ToastIcon.FAIL, Toast.LENGTH_SHORT);
                return;
            }
            if (!pingServer(webViewProperties.url)) {
                Logging.log(TAG, "Pinging server failed, will not display web...");
                String msg = activity.getString(R.string.web_cant_load_url);
                TocaToast.getInstance().toastMessage(activity, msg, TocaToast.ToastIcon.FAIL, Toast.LENGTH_SHORT);
                return;
            }
        }

        // Stored only after the prechecks pass.
        mContext = activity;
        mProps = webViewProperties;

        tbui = RenraTiaUnityInterface.getInstanceFromActivity(mContext);
        Logging.log(TAG, "go()");

        if ( tbui != null ) {
            // Registered before Unity is paused, so a back press or activity destroy can close the
            // overlay from here on.
            tbui.setBackButtonListener(this);
            tbui.addLifecycleEventListener(this);
        }

        // Runs on the caller's thread; the view work below is posted to the UI thread.
        pauseUnity();

        //Inflate the layout and add the webview on the UI thread
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // root only supplies layout parameters, since attach is false. The container is
                // attached later to getRootContainer(), which need not be root.
                mWebViewRootContainer = (ViewGroup) LayoutInflater.from(mContext)
                        .inflate(R.layout.tocawebview_layout, root, false);

                mSurfaceCurtain = mWebViewRootContainer.findViewById(R.id.tocawebview_surface_curtain);
                mCloseButton = (ImageButton) mWebViewRootContainer.findViewById(R.id.tocawebview_close);

                // The close button is wired only when nativeCloseButton is set; otherwise it is
                // hidden and cannot be clicked.
                if (mProps.nativeCloseButton) {
                    mCloseButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            destroy();
                        }
                    });
                } else {
                    mCloseButton.setVisibility(View.GONE);  // Hide close button
                }

                if (Logging.isDebuggingEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Logging.log(TAG, "Enabling debugging");
                    WebView.setWebContentsDebuggingEnabled(true);
                }

                // mWebView should be set to null on destroy.
                mWebView = (WebView) mWebViewRootContainer.findViewById(R.id.tocawebview_webview);
                // Clearing the cache, including disk files, makes each show fetch the page afresh.
                mWebView.clearCache(true);
                mWebView.getSettings().setDatabaseEnabled(true);
                mWebView.getSettings().setDomStorageEnabled(true);
                // JavaScript is required for the interface object registered below.
                mWebView.getSettings().setJavaScriptEnabled(true);
                mWebView.getSettings().setSupportMultipleWindows(false);

                mContext.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Logging.log(TAG, "Allowing mixed content for WebView");
                    // Compatibility mode lets some http subresources load inside an https page.
                    mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                    mWebView.getSettings().setAllowContentAccess(true);
                }

                // Exposes an object to page JavaScript under the name given below; its close event
                // calls destroy().
                mWebView.addJavascriptInterface(new SDKWebViewJavascriptInterface(new OnJavascriptEventListener() {
                    @Override
                    public void onJavascriptCloseEvent() {
                        Logging.log(TAG, "onjavascriptCloseEvent()");
                        destroy();
                    }
                }), "TocaGrowTool");

                // The custom client sends load errors to onWebViewError() and handles forwarding
                // of non-http links.
                mWebView.setWebViewClient(new TocaWebViewClient());
                mWebView.setWebChromeClient(new WebChromeClient());

                //Add view
                getRootContainer().addView(mWebViewRootContainer);

                // The URL gets showHomeButton appended only when appendHomeButtonParam is set.
                mWebView.loadUrl(
                        mProps.appendHomeButtonParam ? appendHomeButtonParam(mProps.url) : mProps.url);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
                }
                CookieManager.getInstance().setAcceptCookie(true);
            }
        });

        // Logged right after posting, so the container may not be attached yet.
        Logging.log(TAG, "WebView root container added.");
    }

    /**
     * Valid only after the UI-thread part of show() has run and before destroy(); mSurfaceCurtain
     * is null outside that window.
     */
    public void toggleCurtain(boolean on) {
        if (on) {
            Logging.log(TAG, "Showing curtain");
            mSurfaceCurtain.setVisibility(View.VISIBLE);
        } else {
            Logging.log(TAG, "Hiding curtain");
            mSurfaceCurtain.setVisibility(View.GONE);
        }
    }

    /**
     * Single callback, fired from destroy().
     */
    public interface TocaWebViewListener {
        void onWebViewClose();
    }
    private class TocaWebViewClient extends WebViewClient {
        public TocaWebViewClient() { }
        /**
         * The listed network-level error codes close the overlay; any other code goes to the
         * default handling.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            //Display error based on error codes
            switch(errorCode) {
                case  WebViewClient.ERROR_HOST_LOOKUP:
                case WebViewClient.ERROR_IO:
                case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
                case WebViewClient.ERROR_BAD_URL:
                case WebViewClient.ERROR_FILE_NOT_FOUND:
                case WebViewClient.ERROR_TIMEOUT:
                case WebViewClient.ERROR_UNKNOWN:
                case WebViewClient.ERROR_CONNECT:
                    onWebViewError(String.format("Failed to load: %s, Error code: %s (%s)", failingUrl, description, errorCode));
                    break;
                default:
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    break;
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Same codes as the older callback, but only main-frame requests close the overlay, so
            // a failed subresource such as an image leaves the page open.
            switch(error.getErrorCode()) {
                case  WebViewClient.ERROR_HOST_LOOKUP:
                case WebViewClient.ERROR_IO:
                case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
                case WebViewClient.ERROR_BAD_URL:
                case WebViewClient.ERROR_FILE_NOT_FOUND:
                case WebViewClient.ERROR_TIMEOUT:
                case WebViewClient.ERROR_UNKNOWN:
                case WebViewClient.ERROR_CONNECT:
                    if (request.isForMainFrame()) {
                        onWebViewError(String.format("Failed to load: %s, Error code: %s (%s)", request.getUrl().toString(), error.getDescription(), error.getErrorCode()));
                    }
                    break;
                default:
                    super.onReceivedError(view, request, error);
                    break;
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedHttpError(WebView v, WebResourceRequest request, WebResourceResponse errorResponse) {
            //Don't handle these errors, only log them.
            Logging.log(TAG, String.format("onReceivedHttpError for url: %s, error: %s", request.getUrl().toString(), errorResponse.getStatusCode()));
            // HTTP status errors such as 404 are only logged; the page stays open.
            super.onReceivedHttpError(v, request, errorResponse);
        }

        @Override
        public void onReceivedSslError(WebView v, SslErrorHandler handler, SslError error) {
            // Used when the primary error matches none of the cases below.
            String errDesc = "Unknown SSL Error";
            switch (error.getPrimaryError()) {
                case SslError.SSL_DATE_INVALID:
                    errDesc = "SSL Date Invalid";
                    break;
                case SslError.SSL_EXPIRED:
                    errDesc = "SSL Expired";
                    break;
                case SslError.SSL_IDMISMATCH:
                    errDesc = "SSL ID Mismatch";
                    break;
                case SslError.SSL_INVALID:
                    errDesc = "SSL Invalid";
                    break;
                case SslError.SSL_MAX_ERROR:
                    errDesc = "SSL Max Error";
                    break;
                case SslError.SSL_NOTYETVALID:
                    errDesc = "SSL Not Yet Valid";
                    break;
                case SslError.SSL_UNTRUSTED:
                    errDesc = "SSL Untrusted";
                    break;
            }

            Logging.log(TAG, String.format("onReceivedSslError for url: %s. Primary error: %s (%s). Cert issued by: %s, issued to: %s", error.getUrl(), errDesc, error.getPrimaryError(), error.getCertificate().getIssuedBy().toString(), error.getCertificate().getIssuedTo().toString()));

            // Only logs, then defers to the default WebViewClient handling, which cancels the
            // load.
            super.onReceivedSslError(v, handler, error);
        }

        // Compatibility override for API level 21 onwards
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Logging.log(TAG, "shouldOverrideUrlLoading for " + request.getUrl().toString() + ". tags.shouldForwardInternalHrfs() -> " + mProps.forwardNonHttpLinks);
            // The super call passes the URL on to the String overload below, which forwards
            // non-http links.
            return super.shouldOverrideUrlLoading(view, request);
        }

        // Compatibility override for API levels before 21
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logging.log(TAG, "shouldOverrideUrlLoading for " + url + ". tags.shouldForwardInternalHrfs() -> " + mProps.forwardNonHttpLinks);
            if (mProps.forwardNonHttpLinks && (url == null || !url.toLowerCase().startsWith("http"))) {
                UnityMessenger.sendMessage("TocaGrowTool", "OnWebViewCustomLink", url);
                destroy();
                return true;
            }
            // http and https links load normally inside the WebView.
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
}
