// Stand-in for the Samsung accessory SDK's SASocket: one service connection between a phone agent
// (SAAgentV2) and the companion app on the watch. The agent's own subclass (an inner class of the
// agent) is created by SAAgentV2 when a connection is made. send() hands the bytes to the stand-in
// watch (Watch), which keeps them; what the watch sends comes back through onReceive. A connection
// lost on the watch's side (watch detached, watch app closed) is reported through
// onServiceConnectionLost; the phone's own close() is not reported back to it.
package com.samsung.android.sdk.accessory;

import java.io.IOException;

public abstract class SASocket {
    public static final int CONNECTION_LOST_UNKNOWN_REASON = 512;
    public static final int CONNECTION_LOST_PEER_DISCONNECTED = 513;
    public static final int CONNECTION_LOST_DEVICE_DETACHED = 521;

    private final String name;
    SAAgentV2 agent;
    SAPeerAgent peer;
    volatile boolean connected;

    protected SASocket(String name) {
        this.name = name;
    }

    /** Sends data on one of the agent's service channels to the connected watch app. */
    public void send(int channelId, byte[] data) throws IOException {
        if (data == null) {
            throw new IllegalArgumentException("data is null");
        }
        if (!connected) {
            throw new IOException("socket " + name + " is not connected");
        }
        if (!agent.hasChannel(channelId)) {
            throw new IOException("channel " + channelId + " is not a channel of " + agent.getName());
        }
        if (!Watch.receive(this, channelId, data.clone())) {
            throw new IOException("peer " + peer + " is not reachable");
        }
    }

    /** Closes the connection from the phone's side; the watch sees it closed. */
    public void close() {
        if (connected) {
            connected = false;
            Watch.closed(this);
        }
    }

    public abstract void onError(int channelId, String errorMessage, int errorCode);

    public abstract void onReceive(int channelId, byte[] data);

    protected abstract void onServiceConnectionLost(int reason);
}
