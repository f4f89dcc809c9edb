// Stand-in for Google Analytics' Tracker (another company's service, not rebuilt): there is no
// analytics server here, so hits go nowhere.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    Tracker() {
    }

    public void enableExceptionReporting(boolean enable) {
    }

    public void enableAutoActivityTracking(boolean enable) {
    }

    /**
     * Drops the hit; the library sends it to Google Analytics.
     */
    public void send(Map<String, String> params) {
    }
}
