// Stand-in for a VPN server, which can't be had here: a TCP server on 127.0.0.1 that takes tunnel
// connections and sends each frame (a two-byte length, then the packet) back. Routing packets
// onward is not rebuilt.
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

public class TunnelServer implements AutoCloseable {
    private final ServerSocket serverSocket;
    private final AtomicInteger connections = new AtomicInteger();

    public TunnelServer() throws IOException {
        this.serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "tunnel-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public String getIp() {
        return this.serverSocket.getInetAddress().getHostAddress();
    }

    public int getPort() {
        return this.serverSocket.getLocalPort();
    }

    /** How many tunnel connections it has taken. */
    public int getConnections() {
        return this.connections.get();
    }

    private void acceptLoop() {
        try {
            while (true) {
                Socket client = this.serverSocket.accept();
                this.connections.incrementAndGet();
                Thread echo = new Thread(() -> echoFrames(client), "tunnel-client");
                echo.setDaemon(true);
                echo.start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    private static void echoFrames(Socket client) {
        try (Socket socket = client) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            byte[] packet = new byte[65535];
            while (true) {
                int length = in.readUnsignedShort();
                in.readFully(packet, 0, length);
                out.writeShort(length);
                out.write(packet, 0, length);
                out.flush();
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    /** Stops taking connections; its address then refuses. */
    @Override
    public void close() throws IOException {
        this.serverSocket.close();
    }
}
