// Stand-in for the Samsung accessory SDK's SAAuthenticationToken: the token handed to
// SAAgentV2.onAuthenticationResponse. The app only names the type, and the stand-in watch does not
// authenticate.
package com.samsung.android.sdk.accessory;

public class SAAuthenticationToken {
    private SAAuthenticationToken() {
    }
}
