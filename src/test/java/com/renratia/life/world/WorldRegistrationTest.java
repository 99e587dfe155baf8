/*
 * Exercises registration with the life server through WorldNativeBridge, using a LifeServer
 * started in-process on the port taken from the app's lifeserver_url. Registration runs
 * asynchronously, so each test waits with awaitLog for a known log line before reading the life
 * preferences, where the token and the has-registered flag are kept. The cases are first
 * registration and a repeat call, no server, a token the server rejects, a failure that is not
 * about the token, aborting the coroutine scope, how the device id is derived, and a platform that
 * does not register.
 */
package com.renratia.life.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import com.renratia.Host;
import com.renratia.TocaConfiguration;
import com.renratia.utils.ResourceUtil;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;
import lifeserver.LifeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WorldRegistrationTest {
    /**
     * This stays null in tests that never start a server, so the teardown checks for null before
     * stopping.
     */
    private LifeServer server;
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void start() throws Exception {
        Host.install();
        context = Host.app();
        TocaConfiguration.init(context);
        prefs = APIKt.getLifePrefs(context);
    }

    /** The stand-in on the port of the app's lifeserver_url. */
    private void startServer() throws Exception {
        // The URL must carry an explicit port, because Uri.getPort returns -1 when there is none.
        server = new LifeServer(Uri.parse(ResourceUtil.getResourceString(context, "lifeserver_url")).getPort());
        server.start();
    }

    @After
    public void end() {
        if (server != null) {
            server.stop();
        }
    }

    /** Runs the main looper until the registration's log line with this text appears. */
    private static void awaitLog(String text) throws InterruptedException {
        // The loop allows up to 500 rounds with a 20 ms sleep each, about ten seconds. Each round
        // idles the main looper so work the registration posts to the main thread can run.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The whole log is scanned each round, so a later wait in the same test must look for
            // text that has not been logged earlier.
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                if (item.msg.contains(text)) {
                    return;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("No log line with: " + text);
    }

    @Test
    public void registersOnceAgainstTheServer() throws Exception {
        startServer();
        WorldNativeBridge.INSTANCE.register(context);
        awaitLog("success rate on API registration -> true");

        // A successful registration leaves a non-empty token and sets the flag to true.
        assertFalse(prefs.getString(APIKt.LIFE_SERVER_TOKEN_KEY, "").isEmpty());
        assertTrue(prefs.getBoolean(APIKt.LIFE_SERVER_HAS_REGISTERED, false));

        // With the flag already set, the second call stops early with its own log line.
        WorldNativeBridge.INSTANCE.register(context);
        awaitLog("App has already registered on server");
    }

    @Test
    public void serverDownStoresNothing() throws Exception {
        // No server is started, so fetching a token fails.
        WorldNativeBridge.INSTANCE.register(context);
        awaitLog("Cannot register, failed to get valid token");

        assertEquals("", prefs.getString(APIKt.LIFE_SERVER_TOKEN_KEY, ""));
        assertFalse(prefs.getBoolean(APIKt.LIFE_SERVER_HAS_REGISTERED, false));
    }

    @Test
    public void rejectedTokenIsReplacedAndNotMarkedRegistered() throws Exception {
        startServer();
        // The seeded token is one the server does not know, so it rejects it.
        prefs.edit().putString(APIKt.LIFE_SERVER_TOKEN_KEY, "unknown-token").commit();
        WorldNativeBridge.INSTANCE.register(context);
        awaitLog("success rate on API registration -> false");

        assertFalse(prefs.getBoolean(APIKt.LIFE_SERVER_HAS_REGISTERED, false));
        String token = prefs.getString(APIKt.LIFE_SERVER_TOKEN_KEY, "");
        // The rejected token is replaced by a new one rather than cleared.
        assertFalse(token.isEmpty() || token.equals("unknown-token"));
    }

    @Test
    public void otherFailureKeepsTheToken() throws Exception {
        startServer();
        WorldNativeBridge.INSTANCE.register(context);
        awaitLog("success rate on API registration -> true");
        String token = prefs.getString(APIKt.LIFE_SERVER_TOKEN_KEY, "");
        // Clearing the flag makes the next call register again instead of stopping at "already
        // registered".
        prefs.edit().putBoolean(APIKt.LIFE_SERVER_HAS_REGISTERED, false).commit();
        // Registration with an empty package name fails, but the token from the earlier success
        // must survive.
        WorldNativeBridge.INSTANCE.registerWithPackagename(context, "");
        awaitLog("success rate on API registration -> false");

        assertEquals(token, prefs.getString(APIKt.LIFE_SERVER_TOKEN_KEY, ""));
    }

    @Test
    public void abortCancelsWhatRunsInTheScope() {
        StandaloneCoroutineScope scope = new StandaloneCoroutineScope();
        // The coroutine body returns COROUTINE_SUSPENDED and is never resumed, so the job stays
        // active until something cancels it.
        Job job = BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                (s, c) -> IntrinsicsKt.getCOROUTINE_SUSPENDED());
        scope.abort();
        assertTrue(job.isCancelled());
    }

    @Test
    public void deviceIdIsTheSha1HexOfTheAndroidId() throws Exception {
        StringBuilder hex = new StringBuilder();
        // SHA-1 is taken over the UTF-8 bytes of Host.DEVICE_ID, and each byte is written as two
        // lowercase hex digits.
        for (byte b : java.security.MessageDigest.getInstance("SHA1").digest(Host.DEVICE_ID.getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b));
        }
        assertEquals(hex.toString(), WorldNativeBridge.INSTANCE.getDeviceId(context));
    }

    @Test
    public void otherPlatformsDoNotRegister() {
        // The platform is switched to Ziosk for this test and set back to GooglePlay after the
        // check.
        TocaConfiguration.platform = TocaConfiguration.Platform.Ziosk;
        WorldNativeBridge.INSTANCE.register(context);
        // The first line logged under the bridge's tag names the unknown platform.
        assertTrue(ShadowLog.getLogsForTag(WorldNativeBridge.INSTANCE.getTAG()).get(0).msg.startsWith("Unknown Platform (Ziosk)"));
        TocaConfiguration.platform = TocaConfiguration.Platform.GooglePlay;
    }
}
