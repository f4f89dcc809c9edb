// Stand-in for Firebase Remote Config's FirebaseRemoteConfig (another company's service, not
// rebuilt). There is no config server here: fetch completes unsuccessfully, activate has nothing to
// activate, and the getters answer the library's empty defaults (0, 0.0, ""), so the app's own
// defaults hold.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

public final class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private FirebaseRemoteConfig() {
    }

    /**
     * Unlike the library, this needs no initialized FirebaseApp.
     */
    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return new Task<Void>(true);
    }

    /** Fetches the values, at most once per cacheExpirationSeconds: fails, there is no server. */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        return new Task<Void>(false);
    }

    /** Activates the last fetched values; nothing was fetched, so nothing changes (false). */
    public Task<Boolean> activate() {
        return new Task<Boolean>(true);
    }

    public long getLong(String key) {
        return 0L;
    }

    public double getDouble(String key) {
        return 0.0;
    }

    public String getString(String key) {
        return "";
    }
}
