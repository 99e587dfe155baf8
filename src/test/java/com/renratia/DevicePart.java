package com.renratia;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** What the device and the engine do around the video and web overlays, for their tests. */
public final class DevicePart {
    /** The messages logged under tag, in order. */
    public static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** The calls that reached the engine, in order. */
    public static List<String> engine() {
        return logs(UnityPlayer.TAG);
    }

    public static String lastEngineCall() {
        List<String> calls = engine();
        // Fails with IndexOutOfBoundsException when nothing has reached the engine yet.
        return calls.get(calls.size() - 1);
    }

    /** Runs what the main thread has due in the next ms milliseconds. */
    public static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** The text of the toast on the activity's screen, or null. */
    public static String toast(Activity activity) {
        TextView message = activity.findViewById(R.id.toca_toast_message);
        return message == null ? null : message.getText().toString();
    }

    /** A main-frame request for url, as the WebView hands it to its client. */
    public static WebResourceRequest request(String url) {
        // The proxy answers getUrl with the parsed url and every other method with TRUE. So
        // isForMainFrame, hasGesture and isRedirect all read true, and only getUrl and boolean
        // methods may be called on it.
        return (WebResourceRequest) Proxy.newProxyInstance(DevicePart.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : Boolean.TRUE);
    }

    public static WebResourceError error(int code) {
        // The description is built from the code; for example, -2 gives "net::ERR -2".
        return new WebResourceError() {
            @Override
            public int getErrorCode() {
                return code;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR " + code;
            }
        };
    }
}
