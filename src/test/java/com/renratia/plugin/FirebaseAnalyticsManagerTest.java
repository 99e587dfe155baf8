/*
 * Checks how FirebaseAnalyticsManager turns event names and properties into logEvent calls, which
 * are read back from log lines under the FirebaseAnalytics tag. Each event is expected to end with
 * the user id, the SHA-256 of Host.DEVICE_ID. Names and parameter keys are reduced to letters,
 * digits and underscores starting with a letter, and are cut to length. Properties can arrive as a
 * JSON string, a JSONObject or a Bundle, and all three forms end up as the same kind of parameter
 * list.
 */
package com.renratia.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.renratia.Host;
import com.renratia.plugins.PluginHost;
import com.renratia.utils.StringHashKt;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirebaseAnalyticsManagerTest {
    private static final FirebaseAnalyticsManager FIREBASE = FirebaseAnalyticsManager.INSTANCE;
    /**
     * This is the expected tail of every logged event: the closing parenthesis, " user ", then the
     * hash.
     */
    private static final String USER = ") user " + StringHashKt.sha256(Host.DEVICE_ID);

    @Before
    public void start() throws Exception {
        // The manager is initialised before each test with a freshly started game activity.
        FIREBASE.initializeFirebaseAnalytics(PluginHost.startGame());
    }

    /** The events the Firebase stand-in logged. */
    private static List<String> events() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            // Only lines starting with "logEvent(" are kept, so any other line under the same tag
            // is ignored.
            if (item.msg.startsWith("logEvent(")) {
                events.add(item.msg);
            }
        }
        return events;
    }

    @Test
    public void tracksEventsUnderValidNamesForTheDevicesUser() {
        // "1st level-done!" becomes "st_level_done_": the leading digit is dropped, the space,
        // hyphen and "!" become underscores, and the 45 "a"s are cut to 40.
        FIREBASE.trackEvent("1st level-done!");
        FIREBASE.trackEvent("a".repeat(45));
        assertEquals(List.of("logEvent(st_level_done_, {}" + USER, "logEvent(" + "a".repeat(40) + ", {}" + USER), events());
    }

    @Test
    public void sendsAJsonStringAsValidParameters() {
        FIREBASE.trackEventWithProperties("level_end",
                "{\"time spent\":12,\"score\":2.5,\"coins\":3000000000,\"won\":true,\"2nd name\":\"" + "b".repeat(120) + "\"}");
        String event = events().get(0);
        assertTrue(event, event.startsWith("logEvent(level_end, {") && event.endsWith(USER));
        // Keys are cleaned, so "2nd name" becomes "nd_name"; 3000000000 is kept whole even though
        // it exceeds int range; true is sent as text; and the 120 "b"s are cut to 100.
        for (String parameter : new String[] {"time_spent=12", "score=2.5", "coins=3000000000", "won=true", "nd_name=" + "b".repeat(100)}) {
            // Each parameter must be preceded by "{" or a space and followed by "," or "}", so the
            // check does not depend on their order.
            assertTrue(event, event.matches(".*[{ ]" + parameter + "[,}].*"));
        }
    }

    @Test
    public void sendsBlankPropertiesAsNoneAndDropsMalformedOnes() {
        // A blank string sends the event with no parameters, while malformed JSON sends no event
        // at all.
        FIREBASE.trackEventWithProperties("opened", " ");
        FIREBASE.trackEventWithProperties("broken", "{score:");
        assertEquals(List.of("logEvent(opened, {}" + USER), events());
    }

    @Test
    public void sendsPropertiesGivenAsJsonObjectOrBundle() throws Exception {
        FIREBASE.trackEventWithPropertiesJSONObject("shop-visit", new JSONObject().put("item id", 4));
        // An empty object still logs the event, with an empty parameter list.
        FIREBASE.trackEventWithPropertiesJSONObject("shop_leave", new JSONObject());
        Bundle bundle = new Bundle();
        bundle.putString("item", "hat");
        FIREBASE.trackEventWithBundle("buy", bundle);
        assertEquals(List.of("logEvent(shop_visit, {item_id=4}" + USER, "logEvent(shop_leave, {}" + USER,
                "logEvent(buy, {item=hat}" + USER), events());
    }
}
