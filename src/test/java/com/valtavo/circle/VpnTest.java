/*
 * Drives the VPN through MainActivity's buttons and checks the connect button's label as it moves
 * between connecting, connected, disconnecting, idle and the retry error. Each test starts from
 * connectWithConsent, which answers the consent screen with RESULT_OK. Tests that connect again
 * set ShadowVpnService's prepare result to null, so no second consent screen is started. The
 * counters of tunnelUs and tunnelDe show which server was dialed.
 */
package com.valtavo.circle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowVpnService;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import standin.ShadowVpnBuilder;

/**
 * Connecting, disconnecting and reconnecting through the bound service, as MainActivity drives it.
 */
public class VpnTest extends HostTest {

    /** Launches MainActivity, waits for the list, taps connect and gives the VPN consent. */
    private MainActivity connectWithConsent() throws Exception {
        final MainActivity main = launchMain();
        // The label reads "Auto", the name ServerListApi gives entry 0, only after the list has
        // been shown, so the tap below happens with a server choice in place.
        waitFor(() -> text(main, R.id.btn_select_server_txt).equals("Auto"));
        main.findViewById(R.id.btn_connect).performClick();
        Intent consent = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(consent, Activity.RESULT_OK, null);
        return main;
    }

    @Test
    public void connectRelaysPacketsThroughServer() throws Exception {
        final MainActivity main = connectWithConsent();
        assertEquals("Connecting", text(main, R.id.btn_connect_txt));
        // choice 0 connects through the entry at index 1; the server counts it once its accept returns
        waitFor(() -> this.tunnelUs.getConnections() == 1 && text(main, R.id.btn_connect_txt).equals("Connected !"));
        assertEquals(0, this.tunnelDe.getConnections());

        SocketChannel network = ShadowVpnBuilder.getPeer();
        byte[] packet = {0x45, 0, 0, 20, 1, 2, 3, 4};
        network.write(ByteBuffer.wrap(packet));
        ByteBuffer back = ByteBuffer.allocate(packet.length);
        // One read on a stream socket may return only part of the bytes, so this keeps reading
        // until the buffer is full or the stream ends.
        while (back.hasRemaining() && network.read(back) >= 0) {
        }
        assertArrayEquals(packet, back.array());
    }

    @Test
    public void tapWhileConnectedDisconnects() throws Exception {
        final MainActivity main = connectWithConsent();
        waitFor(() -> text(main, R.id.btn_connect_txt).equals("Connected !"));
        // a list fetch meanwhile keeps the connection's status
        ServerListManager.getInstance(this.app).fetchServerList();
        waitFor(() -> text(main, R.id.btn_select_server_txt).equals("Auto"));
        assertEquals("Connected !", text(main, R.id.btn_connect_txt));
        main.findViewById(R.id.btn_connect).performClick();
        // Shown on the tap itself; the idle text only follows later, hence the wait.
        assertEquals("Disconnecting", text(main, R.id.btn_connect_txt));
        waitFor(() -> text(main, R.id.btn_connect_txt).equals("Click to Connect !"));
    }

    @Test
    public void refusingServerShowsErrorAndTapRetries() throws Exception {
        // Its address now refuses connections, so the connect that consent starts fails.
        this.tunnelUs.close();
        final MainActivity main = connectWithConsent();
        waitFor(() -> text(main, R.id.btn_connect_txt).equals("Error! Click to retry!"));

        ShadowVpnService.setPrepareResult(null); // consent given before
        // No consent screen is started this time, so the tap goes straight to connecting; it fails
        // again because tunnelUs stays closed.
        main.findViewById(R.id.btn_connect).performClick();
        assertEquals("Connecting", text(main, R.id.btn_connect_txt));
        waitFor(() -> text(main, R.id.btn_connect_txt).equals("Error! Click to retry!"));
    }

    @Test
    public void serverChangeWhileConnectedReconnects() throws Exception {
        final MainActivity main = connectWithConsent();
        waitFor(() -> text(main, R.id.btn_connect_txt).equals("Connected !"));
        ShadowVpnService.setPrepareResult(null); // consent given before

        main.findViewById(R.id.btn_select_server).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        // Fakes the picker's answer with result code 1000 and server_id 2; the label changes at
        // once, while the reconnect to tunnelDe ends later.
        shadowOf(main).receiveResult(pick, 1000, new Intent().putExtra("server_id", 2));
        assertEquals("Germany", text(main, R.id.btn_select_server_txt));
        waitFor(() -> this.tunnelDe.getConnections() == 1 && text(main, R.id.btn_connect_txt).equals("Connected !"));
    }

    @Test
    public void newScreenShowsExistingConnection() throws Exception {
        final MainActivity main = connectWithConsent();
        waitFor(() -> text(main, R.id.btn_connect_txt).equals("Connected !"));

        // No tap is made on this second instance, so its "Connected !" must come from state
        // outside the first screen.
        final MainActivity next = launchMain();
        waitFor(() -> text(next, R.id.btn_connect_txt).equals("Connected !"));
    }
}
