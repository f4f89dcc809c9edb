// Stand-in for Firebase Crashlytics' FirebaseCrashlytics (another company's service, not rebuilt):
// there is no crash-report server here, so sendUnsentReports only counts the calls.
package com.google.firebase.crashlytics;

public final class FirebaseCrashlytics {
    private static FirebaseCrashlytics instance;

    private int sendRequests;

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public synchronized void sendUnsentReports() {
        sendRequests++;
    }

    public synchronized int sendRequests() {
        return sendRequests;
    }
}
