/*
 * Checks that Mixpanel events tracked through the plugin reach a server, carrying the registered
 * super properties, once the cache is flushed. A JDK HttpServer on a free local port queues each
 * request body. The MixpanelAPI instance is pointed at that server, and the test decodes the
 * posted batches until both events have arrived.
 */
package com.renratia.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.renratia.plugins.PluginHost;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MixpanelTest {
    @Test
    public void sendsTheQueuedEventsWithTheSuperPropertiesWhenFlushed() throws Exception {
        BlockingQueue<String> posts = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port, which is read back when the server URL is
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The handler runs on the server's thread, so each URL-decoded body is handed to the
            // test thread through the blocking queue.
            posts.add(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes()), "UTF-8"));
            // The reply is 200 with a one-byte body "1", matching the length announced in the
            // headers.
            exchange.sendResponseHeaders(200, 1);
            exchange.getResponseBody().write('1');
            exchange.close();
        });
        server.start();
        try {
            Activity game = PluginHost.startGame();
            Mixpanel.init(game);
            // The instance for this token is redirected to the local server before anything is
            // flushed.
            MixpanelAPI.getInstance(game, "", false).setServerURL("http://127.0.0.1:" + server.getAddress().getPort());
            Mixpanel.registerSuperProperties(new JSONObject().put("network", "organic"));
            Mixpanel.trackEvent("Played");
            Mixpanel.trackEventWithPropertiesJSONObject("Level", new JSONObject().put("level", 3));
            // Sending the cached data triggers the flush that makes the client post its queued
            // events.
            Tracker.sendCachedData();

            Map<String, JSONObject> sent = new HashMap<>();
            // Events may be split across several posts, so polling continues until both names are
            // seen, waiting up to 20 seconds for each post.
            while (!sent.containsKey("Played") || !sent.containsKey("Level")) {
                String post = posts.poll(20, TimeUnit.SECONDS);
                assertNotNull("nothing more was posted: " + sent.keySet(), post);
                // The data parameter runs up to the next "&", and it holds a base64 JSON array;
                // the MIME decoder tolerates line breaks in it.
                String data = post.substring(post.indexOf("data=") + 5).split("&")[0];
                JSONArray events = new JSONArray(new String(Base64.getMimeDecoder().decode(data)));
                for (int i = 0; i < events.length(); i++) {
                    // Properties are stored by event name, so a later post with the same event
                    // replaces the earlier one.
                    sent.put(events.getJSONObject(i).getString("event"), events.getJSONObject(i).getJSONObject("properties"));
                }
            }
            assertEquals("organic", sent.get("Played").getString("network"));
            assertEquals("organic", sent.get("Level").getString("network"));
            assertEquals(3, sent.get("Level").getInt("level"));
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges.
            server.stop(0);
        }
    }
}
