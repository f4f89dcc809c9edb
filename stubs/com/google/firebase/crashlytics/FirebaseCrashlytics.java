// Stand-in for Firebase Crashlytics' FirebaseCrashlytics (another company's service, not rebuilt):
// there is no crash-report server here, so there is nothing to send.
package com.google.firebase.crashlytics;

public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    /**
     * Does nothing; the library uploads the reports kept on the device.
     */
    public void sendUnsentReports() {
    }
}
