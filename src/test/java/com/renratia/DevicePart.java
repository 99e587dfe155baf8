package com.renratia;

import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;

import com.unity3d.player.UnityPlayer;

import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** What the device and the engine do around the video and web overlays, for their tests. */
public final class DevicePart {
    /** The calls that reached the engine, in order. */
    public static List<String> engine() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            calls.add(item.msg);
        }
        return calls;
    }

    /** Installs a main .obb holding assets/name with the given bytes. */
    public static void installObb(String name, byte[] data) throws IOException {
        File zip = File.createTempFile("obb", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("assets/" + name));
            out.write(data);
        }
        Host.installObb(zip);
    }

    /** A main-frame request for url, as the WebView hands it to its client. */
    public static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(DevicePart.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : Boolean.TRUE);
    }

    public static WebResourceError error(int code) {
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
