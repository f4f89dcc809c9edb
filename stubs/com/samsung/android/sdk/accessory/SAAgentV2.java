// Stand-in for the Samsung accessory SDK's SAAgentV2 (with RequestAgentCallback): the phone-side
// agent of an accessory service. requestAgent creates the agent by class name (its constructor
// taking a Context), one live agent per class and application, and hands it to the callback.
// findPeerAgents, requestServiceConnection and acceptServiceConnectionRequest answer through the
// agent's own callbacks, as the SDK does: asynchronously, here by posting to the main looper (in a
// Robolectric test, run them with shadowOf(getMainLooper()).idle()). The peer is the companion app
// on the stand-in watch (Watch); with no watch attached, findPeerAgents answers
// FINDPEER_DEVICE_NOT_CONNECTED. A connection is an instance of the socket class the agent passes
// to this constructor (usually its inner class), created reflectively.
package com.samsung.android.sdk.accessory;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class SAAgentV2 {
    // onFindPeerAgentsResponse results
    public static final int PEER_AGENT_FOUND = 0;
    public static final int FINDPEER_DEVICE_NOT_CONNECTED = 1793;
    public static final int FINDPEER_SERVICE_NOT_FOUND = 1794;
    // onPeerAgentsUpdated results
    public static final int PEER_AGENT_AVAILABLE = 1;
    public static final int PEER_AGENT_UNAVAILABLE = 2;
    // onServiceConnectionResponse results
    public static final int CONNECTION_SUCCESS = 0;
    public static final int CONNECTION_FAILURE_DEVICE_UNREACHABLE = 1028;
    public static final int CONNECTION_ALREADY_EXIST = 1029;
    public static final int CONNECTION_FAILURE_INVALID_PEERAGENT = 1033;
    public static final int CONNECTION_DUPLICATE_REQUEST = 1040;
    // RequestAgentCallback.onError and onError codes of this stand-in
    public static final int ERROR_AGENT_NOT_FOUND = 1;
    public static final int ERROR_AGENT_CREATION_FAILED = 2;
    public static final int ERROR_SOCKET_CREATION_FAILED = 3;

    /** The service profile's channels; getServiceChannelId(i) is the i-th. */
    private static final int[] SERVICE_CHANNELS = {104};

    private static final Map<String, SAAgentV2> agents = new HashMap<>();

    private final String name;
    private final Context context;
    private final Class<? extends SASocket> socketClass;
    private final List<SAPeerAgent> requesting = new ArrayList<>();
    private volatile boolean released;

    public interface RequestAgentCallback {
        void onAgentAvailable(SAAgentV2 agent);

        void onError(int errorCode, String message);
    }

    protected SAAgentV2(String name, Context context, Class<? extends SASocket> socketClass) {
        if (context == null || socketClass == null) {
            throw new IllegalArgumentException("context and socket class are required");
        }
        this.name = name;
        this.context = context;
        this.socketClass = socketClass;
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Creates (or reuses the live) agent of the named class and hands it to the callback. */
    public static void requestAgent(final Context context, final String agentClassName,
                                    final RequestAgentCallback callback) {
        if (context == null || agentClassName == null || callback == null) {
            throw new IllegalArgumentException("context, agent class name and callback are required");
        }
        post(new Runnable() {
            @Override
            public void run() {
                SAAgentV2 agent;
                synchronized (agents) {
                    agent = agents.get(agentClassName);
                    if (agent != null && (agent.released
                            || agent.getApplicationContext() != appContext(context))) {
                        agent = null; // released, or left from another application (an earlier run)
                    }
                }
                if (agent == null) {
                    Class<?> cls;
                    try {
                        cls = Class.forName(agentClassName, true, SAAgentV2.class.getClassLoader());
                    } catch (ClassNotFoundException e) {
                        callback.onError(ERROR_AGENT_NOT_FOUND, "agent class not found: " + agentClassName);
                        return;
                    }
                    if (!SAAgentV2.class.isAssignableFrom(cls)) {
                        callback.onError(ERROR_AGENT_NOT_FOUND, agentClassName + " is not an SAAgentV2");
                        return;
                    }
                    try {
                        agent = (SAAgentV2) cls.getConstructor(Context.class).newInstance(context);
                    } catch (Exception e) {
                        Throwable cause = e.getCause() != null ? e.getCause() : e;
                        callback.onError(ERROR_AGENT_CREATION_FAILED, "cannot create " + agentClassName + ": " + cause);
                        return;
                    }
                    synchronized (agents) {
                        agents.put(agentClassName, agent);
                    }
                }
                callback.onAgentAvailable(agent);
            }
        });
    }

    private static Context appContext(Context c) {
        return c.getApplicationContext() != null ? c.getApplicationContext() : c;
    }

    /** The live (requested, not released) agent of this class, or null. */
    static SAAgentV2 liveAgent(Class<?> agentClass) {
        synchronized (agents) {
            SAAgentV2 agent = agents.get(agentClass.getName());
            return agent == null || agent.released ? null : agent;
        }
    }

    static List<SAAgentV2> liveAgents() {
        List<SAAgentV2> list = new ArrayList<>();
        synchronized (agents) {
            for (SAAgentV2 agent : agents.values()) {
                if (!agent.released) {
                    list.add(agent);
                }
            }
        }
        return list;
    }

    /** Closes this agent's connections and frees it; a later requestAgent creates a new one. */
    public void releaseAgent() {
        released = true;
        synchronized (agents) {
            if (agents.get(getClass().getName()) == this) {
                agents.remove(getClass().getName());
            }
        }
        for (SASocket socket : Watch.connectionsOf(this)) {
            socket.close();
        }
    }

    public void findPeerAgents() {
        post(new Runnable() {
            @Override
            public void run() {
                if (released) {
                    return;
                }
                SAPeerAgent peer = Watch.companionPeer();
                if (peer != null) {
                    onFindPeerAgentsResponse(new SAPeerAgent[]{peer}, PEER_AGENT_FOUND);
                } else if (Watch.isAttached()) {
                    onFindPeerAgentsResponse(null, FINDPEER_SERVICE_NOT_FOUND);
                } else {
                    onFindPeerAgentsResponse(null, FINDPEER_DEVICE_NOT_CONNECTED);
                }
            }
        });
    }

    public void requestServiceConnection(final SAPeerAgent peer) {
        if (peer == null) {
            throw new IllegalArgumentException("peer agent is null");
        }
        synchronized (requesting) {
            if (requesting.contains(peer)) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (!released) {
                            onServiceConnectionResponse(peer, null, CONNECTION_DUPLICATE_REQUEST);
                        }
                    }
                });
                return;
            }
            requesting.add(peer);
        }
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (requesting) {
                    requesting.remove(peer);
                }
                connect(peer);
            }
        });
    }

    /** Accepts a connection the watch app asked for (see onServiceConnectionRequested). */
    public void acceptServiceConnectionRequest(final SAPeerAgent peer) {
        if (peer == null) {
            throw new IllegalArgumentException("peer agent is null");
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (released) {
                    return;
                }
                if (!Watch.takeRequest(SAAgentV2.this, peer)) {
                    onServiceConnectionResponse(peer, null, CONNECTION_FAILURE_INVALID_PEERAGENT);
                    return;
                }
                connect(peer);
            }
        });
    }

    private void connect(SAPeerAgent peer) {
        if (released) {
            return;
        }
        if (!Watch.reaches(peer)) {
            onServiceConnectionResponse(peer, null, CONNECTION_FAILURE_DEVICE_UNREACHABLE);
            return;
        }
        for (SASocket open : Watch.connectionsOf(this)) {
            if (open.peer == peer) {
                onServiceConnectionResponse(peer, null, CONNECTION_ALREADY_EXIST);
                return;
            }
        }
        SASocket socket;
        try {
            socket = newSocket();
        } catch (Exception e) {
            onError(peer, "cannot create socket " + socketClass.getName() + ": " + e, ERROR_SOCKET_CREATION_FAILED);
            return;
        }
        socket.agent = this;
        socket.peer = peer;
        socket.connected = true;
        Watch.opened(socket);
        onServiceConnectionResponse(peer, socket, CONNECTION_SUCCESS);
    }

    private SASocket newSocket() throws Exception {
        for (Constructor<?> c : socketClass.getDeclaredConstructors()) {
            Class<?>[] params = c.getParameterTypes();
            if (params.length == 0) {
                c.setAccessible(true);
                return (SASocket) c.newInstance();
            }
            if (params.length == 1 && params[0].isInstance(this)) { // inner class: outer agent
                c.setAccessible(true);
                return (SASocket) c.newInstance(this);
            }
        }
        throw new NoSuchMethodException(socketClass.getName() + " has no usable constructor");
    }

    /**
     * This stub always has a single fixed channel, so only index 0 answers and any other index
     * throws ArrayIndexOutOfBoundsException; the SDK instead reads the channel at that index from
     * the service profile the app registers.
     */
    public int getServiceChannelId(int index) {
        return SERVICE_CHANNELS[index];
    }

    boolean hasChannel(int channelId) {
        for (int c : SERVICE_CHANNELS) {
            if (c == channelId) {
                return true;
            }
        }
        return false;
    }

    String getName() {
        return name;
    }

    public Context getApplicationContext() {
        return appContext(context);
    }

    protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result) {
    }

    protected void onPeerAgentsUpdated(SAPeerAgent[] peerAgents, int result) {
    }

    protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
        acceptServiceConnectionRequest(peerAgent);
    }

    protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result) {
    }

    protected void onAuthenticationResponse(SAPeerAgent peerAgent, SAAuthenticationToken authToken, int error) {
    }

    protected void onError(SAPeerAgent peerAgent, String errorMessage, int errorCode) {
    }
}
