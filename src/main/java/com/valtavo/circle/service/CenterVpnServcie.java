/*
 * Runs the app's VPN. A bound client registers a callback and calls connect, which starts a Tunnel
 * on its own thread. The Tunnel opens a protected TCP socket, establishes the VPN interface, then
 * copies packets on two threads: socket to interface, and interface to socket. disconnect, fail
 * and Tunnel.run share the service lock, and each Tunnel's closed flag decides which of them
 * reports the end, so a user disconnect never also produces an error. Every status change goes
 * through broadcast, which also sets the value getStatus returns.
 */
package com.valtavo.circle.service;

import android.content.Intent;
import android.net.VpnService;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.valtavo.circle.R;
import com.valtavo.ipc.CenterVpnCallback;
import com.valtavo.ipc.CenterVpnInterface;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * VPN service that MainActivity binds with "com.circle.vpn.service". connect() opens a TCP tunnel
 * to the server, builds the VPN interface and relays IP packets both ways; on the tunnel each
 * packet is a frame with a two-byte length before it. Status strings go to every registered
 * callback.
 */
public class CenterVpnServcie extends VpnService {
    public static final String ACTION_BIND = "com.circle.vpn.service";

    // codes sent with onStateChanged before "Disconnected_Error"
    public static final int ERROR_SERVER_UNREACHABLE = 1;
    public static final int ERROR_ESTABLISH_FAILED = 2;
    /**
     * Sent when the socket read on an established tunnel fails, including when the server closes
     * the connection.
     */
    public static final int ERROR_TUNNEL_CLOSED = 3;

    private static final int CONNECT_TIMEOUT_MS = 10000;
    /**
     * The largest length the two-byte unsigned prefix can express, so one buffer holds any frame.
     */
    private static final int MAX_PACKET = 65535;

    private final RemoteCallbackList<CenterVpnCallback> callbacks = new RemoteCallbackList<>();
    /**
     * Volatile so that getStatus, which reads it without the lock on a binder thread, sees what
     * broadcast wrote on another thread.
     */
    private volatile String status = "Disconnected";
    /**
     * The current connection, or null when none runs; guarded by the service lock. fail clears it
     * only when it still points at the failing Tunnel.
     */
    private Tunnel tunnel;

    private final CenterVpnInterface.CenterVpnInterfaceStub binder = new CenterVpnInterface.CenterVpnInterfaceStub() {
        @Override
        public void registerCallback(CenterVpnCallback callback) {
            callbacks.register(callback);
        }

        @Override
        public String getStatus() {
            return status;
        }

        @Override
        public void connect(String ip, int port) {
            synchronized (CenterVpnServcie.this) {
                // Stored before its thread starts, so a disconnect that arrives at once finds it
                // and marks it closed.
                tunnel = new Tunnel(ip, port);
                broadcast(0, "Connecting", false);
                new Thread(tunnel).start();
            }
        }

        /**
         * Marks the tunnel closed at once, so it reports no error, then closes it off the binder
         * thread.
         */
        @Override
        public void disconnect() {
            synchronized (CenterVpnServcie.this) {
                final Tunnel closing = tunnel;
                tunnel = null;
                if (closing != null) {
                    closing.closed = true;
                }
                broadcast(0, "Disconnecting", false);
                // Closing the socket and interface may block, so it runs on a new thread;
                // "Disconnected" and onDisconnected follow only after both are closed.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (closing != null) {
                            closing.close();
                        }
                        broadcast(0, "Disconnected", true);
                    }
                }).start();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Other actions, such as the system's VpnService.SERVICE_INTERFACE, get VpnService's own
        // binder.
        if (ACTION_BIND.equals(intent.getAction())) {
            return this.binder;
        }
        return super.onBind(intent);
    }

    /**
     * Sends the error code (when not 0), then the new status (when not null), then onDisconnected
     * (when asked) to every registered callback.
     */
    private synchronized void broadcast(int error, String newStatus, boolean disconnected) {
        if (newStatus != null) {
            this.status = newStatus;
        }
        // beginBroadcast takes a snapshot of the registered callbacks and must be matched by
        // finishBroadcast before the next one; synchronized keeps two broadcasts from overlapping.
        int count = this.callbacks.beginBroadcast();
        for (int i = 0; i < count; i++) {
            CenterVpnCallback callback = this.callbacks.getBroadcastItem(i);
            try {
                if (error != 0) {
                    callback.onStateChanged(error);
                }
                if (newStatus != null) {
                    callback.onMessage(newStatus);
                }
                if (disconnected) {
                    callback.onDisconnected();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        this.callbacks.finishBroadcast();
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * One connection: runs on its own thread from connect until disconnect or a failure.
     */
    private class Tunnel implements Runnable {
        private final String ip;
        private final int port;
        private final Socket socket = new Socket();
        private ParcelFileDescriptor vpnInterface;
        /**
         * Once true, run and fail report nothing more. It is set under the service lock, except
         * when close runs on disconnect's closing thread.
         */
        private boolean closed = false;

        Tunnel(String ip, int port) {
            this.ip = ip;
            this.port = port;
        }

        @Override
        public void run() {
            final ParcelFileDescriptor established;
            try {
                // protected, so the tunnel itself bypasses the VPN
                protect(this.socket);
                // Waits up to CONNECT_TIMEOUT_MS. A refusal or timeout throws an IOException,
                // which is reported as ERROR_SERVER_UNREACHABLE.
                this.socket.connect(new InetSocketAddress(this.ip, this.port), CONNECT_TIMEOUT_MS);
                established = new Builder()
                        .setSession(getString(R.string.app_name))
                        .addAddress(InetAddress.getByName("10.8.0.2"), 32)
                        .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                        .establish();
            } catch (IOException e) {
                this.fail(ERROR_SERVER_UNREACHABLE, false);
                return;
            }
            synchronized (CenterVpnServcie.this) {
                // A disconnect during setup has already marked the tunnel closed and broadcast;
                // the new interface is closed here and nothing more is reported.
                if (this.closed) {
                    closeQuietly(established);
                    return;
                }
                if (established == null) {
                    this.fail(ERROR_ESTABLISH_FAILED, false);
                    return;
                }
                // Stored under the lock so that a later close shuts the interface too.
                this.vpnInterface = established;
                broadcast(0, "Connected", false);
            }
            // The interface-to-server direction gets its own thread; this thread keeps
            // server-to-interface and reports the tunnel's end.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    relayToServer(established);
                }
            }).start();
            try {
                DataInputStream in = new DataInputStream(this.socket.getInputStream());
                FileOutputStream out = new FileOutputStream(established.getFileDescriptor());
                byte[] packet = new byte[MAX_PACKET];
                while (true) {
                    // Each frame is a two-byte big-endian unsigned length followed by that many
                    // bytes. For example, the bytes 05 DC mean a 1500-byte packet. The length is
                    // always 0 to 65535, so it fits the buffer. At end of stream this throws
                    // EOFException, which ends the loop.
                    int length = in.readUnsignedShort();
                    in.readFully(packet, 0, length);
                    out.write(packet, 0, length);
                }
            } catch (IOException e) {
                // wasUp is true because the tunnel had reached Connected, so callbacks also get
                // onDisconnected.
                this.fail(ERROR_TUNNEL_CLOSED, true);
            }
        }

        private void relayToServer(ParcelFileDescriptor established) {
            try {
                FileInputStream in = new FileInputStream(established.getFileDescriptor());
                DataOutputStream out = new DataOutputStream(this.socket.getOutputStream());
                byte[] packet = new byte[MAX_PACKET];
                int length;
                // Each read from the interface yields one packet; a result of 0 or less ends the
                // loop, and a closed socket ends it through the exception.
                while ((length = in.read(packet)) > 0) {
                    // writeShort keeps the low 16 bits, which matches readUnsignedShort on the far
                    // side; a packet can't be longer than the MAX_PACKET buffer.
                    out.writeShort(length);
                    out.write(packet, 0, length);
                    out.flush();
                }
            } catch (IOException e) {
                // the other direction reports the end of the tunnel
            }
        }

        /**
         * Ends this connection with an error, unless disconnect already closed it.
         */
        private void fail(int error, boolean wasUp) {
            synchronized (CenterVpnServcie.this) {
                if (this.closed) {
                    return;
                }
                // close sets closed, so a later failure from either direction returns early and
                // the error is reported once.
                this.close();
                // Cleared only when this is still the current tunnel, so a newer connect is kept.
                if (tunnel == this) {
                    tunnel = null;
                }
                broadcast(error, "Disconnected_Error", wasUp);
            }
        }

        void close() {
            // closed is set first, so the socket failure this close causes in run returns without
            // reporting.
            this.closed = true;
            closeQuietly(this.socket);
            closeQuietly(this.vpnInterface);
        }
    }
}
