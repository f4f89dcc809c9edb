// Stand-in for the Samsung SDK's SsdkUnsupportedException (com.samsung.android.sdk), thrown by the
// accessory SDK's initialize calls when the phone cannot run the accessory framework. The stand-in
// framework always runs, so nothing throws it; the app catches it and reads its type.
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int type;

    public SsdkUnsupportedException(String message, int type) {
        super(message);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
