/*
 * Stand-in for the Play licensing library (com.google.android.vending.licensing), which is not
 * served here. See LicenseChecker.java in this folder.
 */
package com.google.android.vending.licensing;

public interface Policy {
    int LICENSED = 0x0100;
    int NOT_LICENSED = 0x0231;
    int RETRY = 0x0123;

    void processServerResponse(int response, ResponseData rawData);

    boolean allowAccess();

    String getLicensingUrl();

    boolean hasReachedMaxUnlicensedPlays();
}
