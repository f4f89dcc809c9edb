// Stand-in for the Google Play Licensing Library's ServerManagedPolicy. The licence-server stand-in
// (LicenseChecker) never grants a licence, so the policy has nothing to allow.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {
    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
