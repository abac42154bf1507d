// Stand-in for Android's VPN interface, a device the host (Robolectric) lacks: establish() hands
// the app one end of a connected loopback socket pair; the other end, getPeer(), plays the network
// side, so a run can put packets into the interface and read what comes back. (The host's
// ParcelFileDescriptor.createSocketPair() gives no usable descriptors.)
package standin;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    private static SocketChannel appEnd;
    private static SocketChannel peer;

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        try (ServerSocketChannel server = ServerSocketChannel.open()) {
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            peer = SocketChannel.open(server.getLocalAddress());
            appEnd = server.accept();
        }
        Field fd = appEnd.getClass().getDeclaredField("fd");
        fd.setAccessible(true);
        return new ParcelFileDescriptor((FileDescriptor) fd.get(appEnd));
    }

    public static SocketChannel getPeer() {
        return peer;
    }
}
