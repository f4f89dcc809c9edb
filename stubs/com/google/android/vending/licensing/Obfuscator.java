// Stand-in for the Google Play Licensing Library's Obfuscator: how a Policy scrambles what it
// stores on the device.
package com.google.android.vending.licensing;

public interface Obfuscator {
    String obfuscate(String original, String key);

    /** Returns null when the text was not made by this obfuscator for this key. */
    String unobfuscate(String obfuscated, String key);
}
