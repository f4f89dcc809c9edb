// Stand-in for the Samsung accessory SDK's SAPeerAccessory: the device (watch) a peer agent runs on,
// as returned by SAPeerAgent.getAccessory(). Its product id is the one given to Watch.attach.
package com.samsung.android.sdk.accessory;

public class SAPeerAccessory {
    private final String productId;

    SAPeerAccessory(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }
}
