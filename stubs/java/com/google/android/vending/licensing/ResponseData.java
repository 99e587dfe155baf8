/*
 * Stand-in for the Play licensing library's server response data (see LicenseChecker.java in this
 * folder): the response's extra fields, raw and decoded.
 */
package com.google.android.vending.licensing;

import java.util.HashMap;
import java.util.Map;

public class ResponseData {
    public String extra = "";
    public Map<String, String> decodedExtra = new HashMap<String, String>();

    @Override
    public String toString() {
        return "ResponseData{extra='" + extra + "'}";
    }
}
