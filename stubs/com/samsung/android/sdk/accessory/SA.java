// Stand-in for the Samsung accessory SDK's SA (com.samsung.android.sdk.accessory.SA): the entry
// object the app initializes before using the accessory framework. The stand-in framework (SAAgentV2
// and the Watch beside it) is always present, so initialize only checks its argument.
package com.samsung.android.sdk.accessory;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class SA {
    public void initialize(Context context) throws SsdkUnsupportedException {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
    }
}
