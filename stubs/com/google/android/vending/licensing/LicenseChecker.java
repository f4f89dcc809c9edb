// Stand-in for the Google Play Licensing Library's LicenseChecker, with the licence server it asks.
// The stand-in server never grants a licence: every checkAccess is answered NOT_LICENSED (561),
// which the policy records and the callback hears as onDenied(561), posted to the main looper as
// the library answers asynchronously. Nothing can make it allow.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    private final Context context;
    private final Policy policy;
    private final String publicKey;

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        if (context == null || policy == null || encodedPublicKey == null) {
            throw new IllegalArgumentException("context, policy and public key are required");
        }
        this.context = context;
        this.policy = policy;
        this.publicKey = encodedPublicKey;
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("callback is null");
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int response = askServer(context.getPackageName());
                policy.processServerResponse(response);
                callback.onDenied(response);
            }
        });
    }

    /** The licence server: this package is not licensed to this user. */
    private static int askServer(String packageName) {
        return Policy.NOT_LICENSED;
    }
}
