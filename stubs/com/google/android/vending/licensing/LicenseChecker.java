// Stand-in for the Google Play Licensing Library's LicenseChecker, with the licence server it asks.
// The stand-in server never grants a licence: every checkAccess is answered NOT_LICENSED (561), as
// onDenied(561) posted to the main looper, as the library answers asynchronously. Nothing can make
// it allow.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    private static final int NOT_LICENSED = 561;

    /**
     * Ignores its arguments; the library decodes the key here and rejects a malformed one.
     */
    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onDenied(NOT_LICENSED);
            }
        });
    }
}
