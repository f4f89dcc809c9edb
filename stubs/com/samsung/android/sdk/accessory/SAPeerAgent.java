// Stand-in for the Samsung accessory SDK's SAPeerAgent: the companion app's agent on the watch, as
// found by SAAgentV2.findPeerAgents or named in a connection request. Each Watch.attach makes a new
// one, so a peer from an earlier attachment no longer reaches the watch.
package com.samsung.android.sdk.accessory;

public class SAPeerAgent {
    private final SAPeerAccessory accessory;

    SAPeerAgent(SAPeerAccessory accessory) {
        this.accessory = accessory;
    }

    public SAPeerAccessory getAccessory() {
        return accessory;
    }

    @Override
    public String toString() {
        return "SAPeerAgent{" + accessory.getProductId() + "}";
    }
}
