// Stand-in for the Samsung accessory SDK's SAAuthenticationToken: the token handed to
// SAAgentV2.onAuthenticationResponse. The app only names the type; the stand-in watch does not
// authenticate, so the token just carries the peer's product id as its key.
package com.samsung.android.sdk.accessory;

public class SAAuthenticationToken {
    private final String key;

    SAAuthenticationToken(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
