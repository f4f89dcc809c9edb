// Stand-in for the Google Play Licensing Library's AESObfuscator. The licence-server stand-in
// (LicenseChecker) never grants a licence, so nothing is ever stored or read through it.
package com.google.android.vending.licensing;

public class AESObfuscator {
    /**
     * Keeps nothing; the library derives its AES key from these arguments.
     */
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
