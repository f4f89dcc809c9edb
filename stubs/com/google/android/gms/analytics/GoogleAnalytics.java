// Stand-in for Google Analytics' GoogleAnalytics (another company's service, not rebuilt): makes the
// Trackers, which send nowhere.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static final GoogleAnalytics instance = new GoogleAnalytics();

    private GoogleAnalytics() {
    }

    public static GoogleAnalytics getInstance(Context context) {
        return instance;
    }

    /**
     * configResId is ignored; the library configures the Tracker from that resource.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
