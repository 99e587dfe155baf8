/*
 * Pins down the small string and JSON helpers: integer parsing, reduction of names to Firebase's
 * allowed form, conversion of a JSONObject into a Bundle, and SHA-256 hex output.
 */
package com.renratia.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.renratia.utils.StringHashKt;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExtensionsTest {

    @Test
    public void isIntegerAcceptsOnlyIntValues() {
        assertTrue(StringExtensionsKt.isInteger("-42"));
        assertFalse(StringExtensionsKt.isInteger("4.2"));
        assertFalse(StringExtensionsKt.isInteger(" 42"));
        // 99999999999 is above Int.MAX_VALUE (2147483647), so a value that overflows counts as not
        // an integer.
        assertFalse(StringExtensionsKt.isInteger("99999999999"));
    }

    @Test
    public void firebaseNamesAreLettersDigitsUnderscoresFromALetter() {
        // Everything before the first letter is dropped, here "1 ", and the hyphen and "!" become
        // underscores.
        assertEquals("Button_Tap_", StringExtensionsKt.toFirebaseValidString("1 Button-Tap!"));
        // Names are capped at 40 characters, so 50 "a"s come back as 40.
        assertEquals(40, StringExtensionsKt.toFirebaseValidString("a".repeat(50)).length());
    }

    @Test
    public void toBundleMakesValidParameters() throws Exception {
        JSONObject json = new JSONObject()
                .put("Long Text", "x".repeat(150))
                .put("count", 3)
                .put("ratio", 1.5)
                .put("on", true)
                .put("nested", new JSONObject().put("a", 1));
        // The 100 is the maximum length for string values.
        Bundle bundle = JSONObjectExtensionsKt.toBundle(json, 100);

        // The key's space becomes an underscore, and the 150-character value is cut to 100.
        assertEquals(100, bundle.getString("Long_Text").length());
        // An int is stored as a long, a boolean as the text "true", and a nested object as its
        // JSON text.
        assertEquals(3L, bundle.getLong("count"));
        assertEquals(1.5, bundle.getDouble("ratio"), 0);
        assertEquals("true", bundle.getString("on"));
        assertEquals("{\"a\":1}", bundle.getString("nested"));
    }

    @Test
    public void sha256IsHex() {
        // This is the standard test vector for "abc", written as lowercase hex.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", StringHashKt.sha256("abc"));
    }
}
