// Stand-in for the Samsung SDK's SsdkUnsupportedException (com.samsung.android.sdk), thrown by the
// accessory SDK's initialize calls when the phone cannot run the accessory framework. The stand-in
// framework always runs, so nothing throws it; the app catches it and reads its type.
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {
    private static final long serialVersionUID = 1L;

    public static final int VENDOR_NOT_SUPPORTED = 0;
    public static final int DEVICE_NOT_SUPPORTED = 1;
    public static final int LIBRARY_NOT_INSTALLED = 2;
    public static final int LIBRARY_UPDATE_IS_REQUIRED = 3;
    public static final int LIBRARY_UPDATE_IS_RECOMMENDED = 4;

    private final int type;

    public SsdkUnsupportedException(String message, int type) {
        super(message);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
