/*
 * Stand-in for the Play licensing library's Obfuscator (see LicenseChecker.java in this folder).
 */
package com.google.android.vending.licensing;

public interface Obfuscator {
    String obfuscate(String original, String key);

    /**
     * Returns null when obfuscated was not made by this obfuscator for this key.
     */
    String unobfuscate(String obfuscated, String key);
}
