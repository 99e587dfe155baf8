/*
 * Stand-in for the Play licensing library's query decoder (see LicenseChecker.java in the parent
 * folder): the URI's query as decoded name/value pairs.
 */
package com.google.android.vending.licensing.util;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Map;

public class URIQueryDecoder {
    public static void DecodeQuery(URI encodedURI, Map<String, String> results) {
        String query = encodedURI.getRawQuery();
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int split = pair.indexOf('=');
            String name = split < 0 ? pair : pair.substring(0, split);
            String value = split < 0 ? "" : pair.substring(split + 1);
            try {
                results.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // A pair that doesn't decode is left out.
            }
        }
    }
}
