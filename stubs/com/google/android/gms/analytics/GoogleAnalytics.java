// Stand-in for Google Analytics' GoogleAnalytics (another company's service, not rebuilt): one
// instance per process, making Trackers that keep their hits in memory.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** A tracker configured by the given XML resource (its id is kept, not read). */
    public Tracker newTracker(int configResId) {
        return new Tracker(configResId);
    }
}
