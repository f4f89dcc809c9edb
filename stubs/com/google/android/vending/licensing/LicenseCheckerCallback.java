// Stand-in for the Google Play Licensing Library's LicenseCheckerCallback: the app's AppInfo
// implements it; its three answers are the ones AppInfo implements.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    void onAccepted(int reason);

    void onDenied(int reason);

    void onError(int errorCode);
}
