// Stand-in for the Facebook SDK's FacebookSdk (another company's service, not rebuilt): its logging
// settings have nothing to log here.
package com.facebook;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static void setIsDebugEnabled(boolean enabled) {
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
    }
}
