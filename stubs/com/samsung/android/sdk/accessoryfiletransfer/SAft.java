// Stand-in for the Samsung accessory file-transfer SDK's SAft: the entry object the app initializes
// before using SAFileTransfer. The stand-in transfer (to the Watch of the accessory stand-in) is
// always available, so initialize only checks its argument.
package com.samsung.android.sdk.accessoryfiletransfer;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class SAft {
    public void initialize(Context context) throws SsdkUnsupportedException {
        // This stub never throws SsdkUnsupportedException, unlike the SDK on a device without
        // accessory support.
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
    }
}
