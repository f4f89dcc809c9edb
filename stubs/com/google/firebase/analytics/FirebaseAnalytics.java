// Stand-in for Firebase Analytics' FirebaseAnalytics (another company's service, not rebuilt): there
// is no analytics server here, so logged events go nowhere.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    /**
     * Drops the event; the library logs it and uploads it.
     */
    public void logEvent(String name, Bundle params) {
    }
}
