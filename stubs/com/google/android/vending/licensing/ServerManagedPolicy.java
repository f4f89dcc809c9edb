// Stand-in for the Google Play Licensing Library's ServerManagedPolicy: keeps the last licence-server
// response, obfuscated, in the app's preferences, and allows access only after a LICENSED response.
package com.google.android.vending.licensing;

import android.content.Context;
import android.content.SharedPreferences;

public class ServerManagedPolicy implements Policy {
    private static final String PREFS = "com.google.android.vending.licensing.ServerManagedPolicy";
    private static final String KEY_LAST_RESPONSE = "lastResponse";

    private final SharedPreferences prefs;
    private final Obfuscator obfuscator;
    private int lastResponse;

    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.obfuscator = obfuscator;
        String stored = obfuscator.unobfuscate(prefs.getString(KEY_LAST_RESPONSE, null), KEY_LAST_RESPONSE);
        int response = RETRY;
        if (stored != null) {
            try {
                response = Integer.parseInt(stored);
            } catch (NumberFormatException ignored) {
                // tampered or foreign value: treated as no answer yet
            }
        }
        this.lastResponse = response;
    }

    @Override
    public void processServerResponse(int response) {
        lastResponse = response;
        prefs.edit().putString(KEY_LAST_RESPONSE,
                obfuscator.obfuscate(Integer.toString(response), KEY_LAST_RESPONSE)).apply();
    }

    @Override
    public boolean allowAccess() {
        return lastResponse == LICENSED;
    }

    public int getLastResponse() {
        return lastResponse;
    }
}
