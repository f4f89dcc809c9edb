// Stand-in for the Samsung accessory file-transfer SDK's SAFileTransfer (with EventListener): sends a
// file from an agent to a peer agent. send() reads the file and hands it to the stand-in watch
// (com.samsung.android.sdk.accessory.Watch, see its receivedFiles()), then reports progress and
// completion to the listener, posted to the main looper as the SDK answers asynchronously. The
// error codes other than ERROR_NONE are this stand-in's own.
package com.samsung.android.sdk.accessoryfiletransfer;

import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.accessory.SAAgentV2;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.Watch;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class SAFileTransfer {
    public static final int ERROR_NONE = 0;
    public static final int ERROR_PEER_AGENT_UNREACHABLE = 1;
    public static final int ERROR_FILE_IO = 2;

    public interface EventListener {
        void onProgressChanged(int transactionId, int progress);

        void onTransferCompleted(int transactionId, String fileName, int errorCode);

        void onTransferRequested(int transactionId, String fileName);

        void onCancelAllCompleted(int errorCode);
    }

    private static int lastTransactionId;

    private final SAAgentV2 agent;
    private final EventListener listener;

    public SAFileTransfer(SAAgentV2 agent, EventListener listener) {
        if (agent == null || listener == null) {
            throw new IllegalArgumentException("agent and listener are required");
        }
        this.agent = agent;
        this.listener = listener;
    }

    /** Starts sending the file to the peer; returns the transaction id. */
    public int send(final SAPeerAgent peer, final String filePath) {
        if (peer == null || filePath == null) {
            throw new IllegalArgumentException("peer agent and file path are required");
        }
        final int transactionId;
        synchronized (SAFileTransfer.class) {
            transactionId = ++lastTransactionId;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                File file = new File(filePath);
                byte[] data;
                try {
                    data = Files.readAllBytes(file.toPath());
                } catch (IOException | RuntimeException e) {
                    listener.onTransferCompleted(transactionId, filePath, ERROR_FILE_IO);
                    return;
                }
                if (!Watch.receiveFile(peer, file, data)) {
                    listener.onTransferCompleted(transactionId, filePath, ERROR_PEER_AGENT_UNREACHABLE);
                    return;
                }
                // Progress is reported once, at 100, after the whole file has reached the watch;
                // the SDK reports it in steps while sending.
                listener.onProgressChanged(transactionId, 100);
                listener.onTransferCompleted(transactionId, filePath, ERROR_NONE);
            }
        });
        return transactionId;
    }
}
