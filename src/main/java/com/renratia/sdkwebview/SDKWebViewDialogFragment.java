/*
 * Shows a URL full-screen in a dialog-hosted WebView and reports its close and its links back to
 * Unity. newInstance packs the URL and TocaWebViewProperties into the arguments bundle, onCreate
 * unpacks them, onCreateView builds the WebView with JavaScript and the bridge object, and onStart
 * loads the URL each time the fragment starts. The static ShouldCloseWebViewOnPause flag is shared
 * with SDKWebViewJavascriptInterface: onCreateView sets it, onPause dismisses the dialog while it
 * is set, and onDestroy clears it. Main-frame load failures, page close requests and, when
 * forwarding is on, non-http links all end in dismiss, after which onDestroy sends the tags'
 * disappear callback to Unity.
 */
package com.renratia.sdkwebview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.renratia.Logging;
import com.renratia.R;
import com.renratia.utils.UnityMessenger;
import com.renratia.view.TocaToast;
import com.renratia.view.TocaWebView.OnJavascriptEventListener;

@SuppressLint("SetJavaScriptEnabled")
public class SDKWebViewDialogFragment extends DialogFragment {
    /**
     * Static, so one value is shared by every instance and by the bridge's homeButtonIsAvailable;
     * it is true from onCreateView until onDestroy, and while true a pause dismisses the dialog.
     */
    public static boolean ShouldCloseWebViewOnPause;
    private static final String TAG = SDKWebViewDialogFragment.class.getSimpleName();
    private static final String ARGS_TAGS = "tags";
    private static final String ARGS_URL = "url";
    public static final String DIALOG_FRAGMENT_TAG = "WebViewDialogFragment";
    /**
     * The same key names both the SharedPreferences entry written by SaveUrlIntoSharedPrefs and
     * the entry put in the saved-instance-state bundle.
     */
    public static final String savedUrlKey = "savedUrl";

    private WebView webView;
    private TocaWebViewProperties tags;
    private String url;

    /**
     * Values go into the arguments Bundle so the platform can rebuild the fragment with them;
     * onCreate reads them back under the same two keys.
     */
    public static SDKWebViewDialogFragment newInstance(TocaWebViewProperties tags, String url) {
        SDKWebViewDialogFragment fragment = new SDKWebViewDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARGS_TAGS, tags);
        args.putString(ARGS_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Always logs, but returns before the toast when the fragment is not attached, since
     * getActivity and getString need an attached fragment.
     */
    private void onWebViewError(String errorDescription) {
        Logging.log(TAG, String.format("WebView received error: %s. Dismissing webview dialog.", errorDescription));
        if (!isAdded()) {
            return;
        }
        TocaToast.getInstance().toastMessage(getActivity(), this.getString(R.string.web_cant_load_url), TocaToast.ToastIcon.NONE, Toast.LENGTH_LONG);
        dismiss();
    }

    /**
     * Stores url in the activity's private preferences file named after the package, the same file
     * the bridge's preference methods use; with no url or no activity it does nothing, and commit
     * writes synchronously before returning.
     */
    public void SaveUrlIntoSharedPrefs() {
        if (url != null) {
            // This keeps track of the most recently loaded url for the sdk webview.
            Activity activity = getActivity();
            if (activity != null) {
                SharedPreferences.Editor editor = activity.getSharedPreferences(activity.getPackageName(), Activity.MODE_PRIVATE).edit();
                editor.putString(SDKWebViewDialogFragment.savedUrlKey, url);
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // WebView content debugging is turned on only for debuggable builds on API 19+, where the
        // call exists, and it applies to every WebView in the process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int flags = getActivity().getApplicationInfo().flags;
            if ((flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                Log.w(TAG, "Debuggable is true, will debug webviews.");
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        // Without arguments url and tags keep their null defaults.
        if (getArguments() == null) {
            Logging.log(TAG, "onCreate() -> getArguments returns null in SDKWebViewDialogFragment.onCreate");
        } else {
            Logging.log(TAG, "onCreate() -> URL: " + getArguments().getString("url"));
            url = getArguments().getString(ARGS_URL);
            tags = getArguments().getParcelable(ARGS_TAGS);
        }

        // Use the fullscreen dialog theme.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.RenraTiaTheme_Dialog_Fullscreen);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Logging.log(TAG, "onCreateDialog() -> url: " + ((url != null) ? url : "null"));
        // The title feature must be requested before the dialog gets its content, which is why it
        // is done here rather than in onCreateView.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    @Override
    @SuppressLint("RtlHardcoded")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logging.log(TAG, "onCreateView()");
        // The view is built in code rather than inflated: a FrameLayout holding a WebView that
        // fills it from position 0,0.
        FrameLayout rootFrame = new FrameLayout(getActivity());
        webView = new WebView(getActivity());
        rootFrame.addView(webView);
        webView.setLayoutParams(new FrameLayout.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
        webView.setX(0);
        webView.setY(0);

        // Passing true also removes the cache's disk files, and the cache is shared by the app's
        // WebViews, so each opening fetches the page fresh.
        webView.clearCache(true);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportMultipleWindows(false);

        // Mixed-content settings exist only from API 21; compatibility mode lets an https page
        // load some http resources such as images.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Logging.log(TAG, "Allowing mixed content for WebView");
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            webView.getSettings().setAllowContentAccess(true);
        }
        // Exposes the bridge to page JavaScript under INTERFACE_NAME; a close action from the page
        // reaches this fragment through the listener and dismisses it.
        webView.addJavascriptInterface(new SDKWebViewJavascriptInterface(new OnJavascriptEventListener() {
            @Override
            public void onJavascriptCloseEvent() {
                dismiss();
            }
        }), SDKWebViewJavascriptInterface.INTERFACE_NAME);
        webView.setWebViewClient(new TocaWebViewClient());
        webView.setWebChromeClient(new TocaWebChromeClient());

        // Set on every view creation, so a pause after the page opens closes the dialog unless
        // something resets the flag.
        ShouldCloseWebViewOnPause = true;
        return rootFrame;
    }

    @Override
    public void onDestroy() {
        Logging.log(TAG, "onDestroy()");
        super.onDestroy();
        // Tells Unity the view went away, using the callback name carried in tags, the
        // INTERFACE_NAME target and an empty message.
        UnityMessenger.sendMessage(SDKWebViewJavascriptInterface.INTERFACE_NAME, tags.callbackDidDisappear, "");
        if (webView != null) {
            // onPause paused the timers of all WebViews, and a dialog dismissed on pause gets no onResume
            webView.resumeTimers();
            webView.destroy();
        }
        // Dropping the references and resetting the shared flag leaves no state from this dialog
        // for the next one.
        webView = null;
        url = null;
        tags = null;
        ShouldCloseWebViewOnPause = false;
    }

    @Override
    public void onPause() {
        Logging.log(TAG, "onPause()");
        // The current url is saved first, so it reaches disk even when this pause then dismisses
        // the dialog.
        super.onPause();
        if (url != null) {
            SaveUrlIntoSharedPrefs();
        }

        if (webView != null) {
            // pauseTimers halts JavaScript timers for all WebViews in the process, not only this
            // one, which is why onResume and onDestroy both resume them.
            webView.pauseTimers();

            // Dismissing during the pause removes the fragment, so the user comes back to the app
            // without the web view.
            if (ShouldCloseWebViewOnPause) {
                this.dismiss();
            }
        }
    }

    @Override
    public void onResume() {
        Logging.log(TAG, "onResume()");
        super.onResume();
        if (webView != null) {
            // Undoes the process-wide pause from onPause.
            webView.resumeTimers();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (url != null) {
            // The url is added only when set, under the same key as the preferences entry.
            outState.putString(savedUrlKey, url);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();

        if (dialog != null) {
            // Reapplied on each start so the dialog window keeps filling the screen.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }

        Logging.log(TAG, "onStart() -> WebView is: " + ((webView == null) ? "null" : "exists") + ". Loading url: " + ((url == null) ? "null" : url));
        // loadUrl runs on every start, so coming back from a stop reloads url from scratch.
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    /**
     * Turns failed loads into onWebViewError and, when the tags ask for it, hands non-http links
     * to Unity instead of loading them.
     */
    private class TocaWebViewClient extends WebViewClient {
        public TocaWebViewClient() {

        }

        /**
         * Older callback: the listed network and file errors toast and dismiss, for example
         * ERROR_HOST_LOOKUP on a device without network, while any other code gets the default
         * handling.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            switch (errorCode) {
                case ERROR_HOST_LOOKUP: // Server or proxy hostname lookup failed
                case ERROR_UNKNOWN: // Generic error
                case ERROR_BAD_URL: // Malformed URL
                case ERROR_CONNECT: // Failed to connect to the server
                case ERROR_FAILED_SSL_HANDSHAKE: // Failed to perform SSL handshake
                case ERROR_IO: // Failed to read or write to the server
                case ERROR_TIMEOUT: // The connection to the server timed out
                case ERROR_FILE_NOT_FOUND: // File not found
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
            switch (error.getErrorCode()) {
                case ERROR_HOST_LOOKUP: // Server or proxy hostname lookup failed
                case ERROR_UNKNOWN: // Generic error
                case ERROR_BAD_URL: // Malformed URL
                case ERROR_CONNECT: // Failed to connect to the server
                case ERROR_FAILED_SSL_HANDSHAKE: // Failed to perform SSL handshake
                case ERROR_IO: // Failed to read or write to the server
                case ERROR_TIMEOUT: // The connection to the server timed out
                case ERROR_FILE_NOT_FOUND: // File not found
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
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            Logging.log(TAG, String.format("onReceivedHttpError for url: %s, error: %s", request.getUrl().toString(), errorResponse.getStatusCode()));
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            String errorMessage = "Unknown SSL Error";
            switch (error.getPrimaryError()) {
                case SslError.SSL_DATE_INVALID:
                    errorMessage = "SSL Date Invalid";
                    break;

                case SslError.SSL_EXPIRED:
                    errorMessage = "SSL Expired";
                    break;

                case SslError.SSL_IDMISMATCH:
                    errorMessage = "SSL ID Mismatch";
                    break;

                case SslError.SSL_INVALID:
                    errorMessage = "SSL Invalid";
                    break;

                case SslError.SSL_MAX_ERROR:
                    errorMessage = "SSL Max Error";
                    break;

                case SslError.SSL_NOTYETVALID:
                    errorMessage = "SSL Not Yet Valid";
                    break;

                case SslError.SSL_UNTRUSTED:
                    errorMessage = "SSL Untrusted";
                    break;
            }

            Logging.log(TAG, String.format("onReceivedSslError for url: %s. Primary error: %s (%s). Cert issued by: %s, issued to: %s", error.getUrl(), errorMessage, error.getPrimaryError(), error.getCertificate().getIssuedBy().toString(), error.getCertificate().getIssuedTo().toString()));

            // The default WebViewClient implementation cancels the load, so a page with a
            // certificate error is not shown.
            super.onReceivedSslError(view, handler, error);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Logging.log(TAG, "shouldOverrideUrlLoading for " + request.getUrl().toString() + ". tags.shouldForwardInternalHrfs() -> " + tags.forwardNonHttpLinks);
            // The super call passes the URL on to the String overload below, which forwards
            // non-http links.
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logging.log(TAG, "shouldOverrideUrlLoading for " + url + ". tags.shouldForwardInternalHrfs() -> " + tags.forwardNonHttpLinks);
            if (tags.forwardNonHttpLinks) {
                if (url == null || !url.toLowerCase().startsWith("http")) {
                    UnityMessenger.sendMessage(SDKWebViewJavascriptInterface.INTERFACE_NAME, "OnWebViewCustomLink", url);
                    dismiss();
                    return true;
                }
            }

            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * Adds nothing to WebChromeClient's default behaviour.
     */
    private class TocaWebChromeClient extends WebChromeClient {
        public TocaWebChromeClient() {
        }
    }
}
