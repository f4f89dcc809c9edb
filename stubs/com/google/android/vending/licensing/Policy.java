// Stand-in for the Google Play Licensing Library's Policy: what LicenseChecker consults and tells
// about each licence-server response.
package com.google.android.vending.licensing;

public interface Policy {
    int LICENSED = 256;
    int NOT_LICENSED = 561;
    int RETRY = 291;

    void processServerResponse(int response);

    boolean allowAccess();
}
