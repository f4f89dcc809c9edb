// Part of the Samsung accessory SDK stand-in: the user's watch, with the companion app installed on
// it. Not an SDK class. Whatever plays the user (the start class, a test) attaches it with its
// product id, reads what the phone sent it, and acts as the watch app: sends a message into the open
// connection (it reaches the phone agent socket's onReceive), asks a phone agent for a connection
// (the agent's onServiceConnectionRequested), or closes the connection. Everything that reaches the
// phone app is posted to the main looper, in order, as the SDK answers asynchronously.
package com.samsung.android.sdk.accessory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Watch {

    /** One message the phone sent on a service channel. */
    public static final class Message {
        public final int channelId;
        public final byte[] data;

        Message(int channelId, byte[] data) {
            this.channelId = channelId;
            this.data = data;
        }

        public String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /** One file the phone sent by file transfer. */
    public static final class ReceivedFile {
        public final String name;
        public final byte[] data;

        ReceivedFile(String name, byte[] data) {
            this.name = name;
            this.data = data;
        }
    }

    private static SAPeerAgent companion; // the companion app's agent; null while no watch is attached
    private static boolean companionInstalled;
    private static final List<SASocket> connections = new ArrayList<>();
    private static final List<SAAgentV2> requested = new ArrayList<>();
    private static final List<Message> received = new ArrayList<>();
    private static final List<ReceivedFile> files = new ArrayList<>();

    private Watch() {
    }

    /** Attaches (pairs and connects) the user's watch, with the companion app installed. */
    public static void attach(String productId) {
        attach(productId, true);
    }

    /**
     * Attaches the user's watch; companionAppInstalled false is a watch without the companion app
     * (findPeerAgents then answers FINDPEER_SERVICE_NOT_FOUND). A new attachment starts with
     * nothing received.
     */
    public static void attach(String productId, boolean companionAppInstalled) {
        detach();
        final SAPeerAgent peer;
        synchronized (Watch.class) {
            companion = new SAPeerAgent(new SAPeerAccessory(productId));
            companionInstalled = companionAppInstalled;
            received.clear();
            files.clear();
            peer = companion;
        }
        if (companionAppInstalled) {
            announce(peer, SAAgentV2.PEER_AGENT_AVAILABLE);
        }
    }

    /** Detaches the watch: open connections are lost (CONNECTION_LOST_DEVICE_DETACHED). */
    public static void detach() {
        SAPeerAgent peer;
        boolean wasInstalled;
        synchronized (Watch.class) {
            peer = companion;
            wasInstalled = companionInstalled;
            companion = null;
            companionInstalled = false;
            requested.clear();
        }
        if (peer == null) {
            return;
        }
        lose(SASocket.CONNECTION_LOST_DEVICE_DETACHED);
        if (wasInstalled) {
            announce(peer, SAAgentV2.PEER_AGENT_UNAVAILABLE);
        }
    }

    public static synchronized boolean isAttached() {
        return companion != null;
    }

    /** The watch app closes its connections (CONNECTION_LOST_PEER_DISCONNECTED on the phone). */
    public static void closeConnections() {
        lose(SASocket.CONNECTION_LOST_PEER_DISCONNECTED);
    }

    /**
     * The watch app asks the live phone agent of this class for a service connection; the agent
     * hears onServiceConnectionRequested. False when no watch app or no such agent is there.
     */
    public static boolean requestConnection(Class<? extends SAAgentV2> agentClass) {
        final SAAgentV2 agent = SAAgentV2.liveAgent(agentClass);
        final SAPeerAgent peer;
        synchronized (Watch.class) {
            peer = companionPeer();
            if (peer == null || agent == null) {
                return false;
            }
            requested.add(agent);
        }
        SAAgentV2.post(new Runnable() {
            @Override
            public void run() {
                agent.onServiceConnectionRequested(peer);
            }
        });
        return true;
    }

    /**
     * The watch app sends text on the first service channel of its latest open connection; it
     * reaches that socket's onReceive. False when no connection is open.
     */
    public static boolean send(String text) {
        return send(text.getBytes(StandardCharsets.UTF_8));
    }

    public static boolean send(final byte[] data) {
        final SASocket socket;
        synchronized (Watch.class) {
            if (connections.isEmpty()) {
                return false;
            }
            socket = connections.get(connections.size() - 1);
        }
        final int channelId = socket.agent.getServiceChannelId(0);
        final byte[] copy = data.clone();
        SAAgentV2.post(new Runnable() {
            @Override
            public void run() {
                if (socket.connected) {
                    socket.onReceive(channelId, copy);
                }
            }
        });
        return true;
    }

    /** The texts the phone sent on any channel, in order. */
    public static synchronized List<String> receivedTexts() {
        List<String> texts = new ArrayList<>();
        for (Message m : received) {
            texts.add(m.text());
        }
        return texts;
    }

    public static synchronized List<ReceivedFile> receivedFiles() {
        return Collections.unmodifiableList(new ArrayList<>(files));
    }

    /**
     * For the file-transfer stand-in: the watch app takes a file sent to its peer agent. False
     * when that peer is not on an attached watch.
     */
    public static boolean receiveFile(SAPeerAgent peer, File file, byte[] data) {
        synchronized (Watch.class) {
            if (!reaches(peer)) {
                return false;
            }
            files.add(new ReceivedFile(file.getName(), data));
            return true;
        }
    }

    // ---- the SDK side (package only) ----

    /** The companion app's peer agent, when a watch with the app is attached. */
    static synchronized SAPeerAgent companionPeer() {
        return companionInstalled ? companion : null;
    }

    static synchronized boolean reaches(SAPeerAgent peer) {
        return peer != null && peer == companion && companionInstalled;
    }

    static synchronized boolean takeRequest(SAAgentV2 agent, SAPeerAgent peer) {
        return reaches(peer) && requested.remove(agent);
    }

    static synchronized void opened(SASocket socket) {
        connections.add(socket);
    }

    static synchronized void closed(SASocket socket) {
        connections.remove(socket);
    }

    static synchronized boolean receive(SASocket socket, int channelId, byte[] data) {
        if (!connections.contains(socket) || !reaches(socket.peer)) {
            return false;
        }
        received.add(new Message(channelId, data));
        return true;
    }

    static synchronized List<SASocket> connectionsOf(SAAgentV2 agent) {
        List<SASocket> list = new ArrayList<>();
        for (SASocket s : connections) {
            if (s.agent == agent) {
                list.add(s);
            }
        }
        return list;
    }

    private static void lose(final int reason) {
        final List<SASocket> lost;
        synchronized (Watch.class) {
            lost = new ArrayList<>(connections);
            connections.clear();
        }
        for (final SASocket socket : lost) {
            socket.connected = false;
            SAAgentV2.post(new Runnable() {
                @Override
                public void run() {
                    socket.onServiceConnectionLost(reason);
                }
            });
        }
    }

    private static void announce(final SAPeerAgent peer, final int result) {
        for (final SAAgentV2 agent : SAAgentV2.liveAgents()) {
            SAAgentV2.post(new Runnable() {
                @Override
                public void run() {
                    agent.onPeerAgentsUpdated(new SAPeerAgent[]{peer}, result);
                }
            });
        }
    }
}
