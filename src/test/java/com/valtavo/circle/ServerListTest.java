/*
 * Checks the server list from MainActivity's two buttons through to SelectServerActivity's result,
 * with ServerListManager underneath. Tests start from an empty or seeded preferences file and
 * point api_url at HostTest's API, an unused port or a throwaway HttpServer. They wait on button
 * text and list counts because fetches finish on background threads.
 */
package com.valtavo.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Fetching, keeping and choosing servers, through the main and Select Server screens.
 */
public class ServerListTest extends HostTest {

    @Test
    public void firstStartFetchesList() throws Exception {
        // Only create runs and the looper isn't idled, so the texts set on start are still
        // showing.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals("Getting server list !", text(main, R.id.btn_select_server_txt));
        assertEquals("Wait a moment !", text(main, R.id.btn_connect_txt));

        waitFor(() -> text(main, R.id.btn_select_server_txt).equals("Auto"));
        assertEquals("Click to Connect !", text(main, R.id.btn_connect_txt));
    }

    @Test
    public void apiDownFailsAndTapsRetry() throws Exception {
        int closedPort;
        // Binding to port 0 takes a free loopback port; closing the socket at once leaves nothing
        // listening there, so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        setApiUrl("http://127.0.0.1:" + closedPort + "/server_list");
        final MainActivity main = launchMain();
        waitFor(() -> text(main, R.id.btn_select_server_txt).equals("Get server list failed !"));
        assertEquals("Click to retry!", text(main, R.id.btn_connect_txt));

        // the connect button fetches again; still down
        main.findViewById(R.id.btn_connect).performClick();
        // The click sets this text at once, before the fetch thread runs.
        assertEquals("Getting server list !", text(main, R.id.btn_select_server_txt));
        waitFor(() -> text(main, R.id.btn_select_server_txt).equals("Get server list failed !"));

        // the server button fetches again; now up
        setApiUrl(this.api.getUrl());
        main.findViewById(R.id.btn_select_server).performClick();
        waitFor(() -> text(main, R.id.btn_select_server_txt).equals("Auto"));
        assertEquals("Click to Connect !", text(main, R.id.btn_connect_txt));
    }

    @Test
    public void keptListShowsAtOnceThenRefreshesSilently() throws Exception {
        // Seeds the stored body with one entry named "Kept Auto", so it can be told apart from the
        // fetched list.
        prefs().edit().putString("server_list", "[{\"id\":0,\"name\":\"Kept Auto\",\"flagCode\":\"auto\","
                + "\"speed\":\"Fast\",\"servers\":[]}]").commit();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        // The kept list shows right after create, before any fetch has finished.
        assertEquals("Kept Auto", text(main, R.id.btn_select_server_txt));
        assertEquals("Click to Connect !", text(main, R.id.btn_connect_txt));

        // The refresh then swaps in the API's list, whose first entry reads "Auto".
        waitFor(() -> text(main, R.id.btn_select_server_txt).equals("Auto"));
    }

    @Test
    public void selectServerReturnsChoiceKeptAcrossStarts() throws Exception {
        final MainActivity main = launchMain();
        waitFor(() -> text(main, R.id.btn_select_server_txt).equals("Auto"));
        main.findViewById(R.id.btn_select_server).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        final SelectServerActivity select = Robolectric.buildActivity(SelectServerActivity.class, pick).setup().get();
        assertEquals("Select Server", text(select, R.id.actionbar_title));

        final ListView list = select.findViewById(R.id.select_server_list);
        // Three rows for the two servers added in startHost, so the list holds one more entry
        // besides them; row 2 is Germany.
        assertEquals(3, list.getAdapter().getCount());
        // A null convertView makes the adapter inflate a fresh row.
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("Germany", ((TextView) row.findViewById(R.id.server_name)).getText().toString());
        assertEquals("80 ms", ((TextView) row.findViewById(R.id.server_speed)).getText().toString());

        // refresh shows the servers the API lists now; the rows change on the UI thread only
        this.api.addServer("Japan", "jp", "200 ms", this.tunnelUs);
        final CountDownLatch notified = new CountDownLatch(1);
        final int[] rowsAtNotice = {-1};
        // The observer runs on the fetch thread, so the count it records shows the adapter
        // unchanged at that moment; 3 means the rows had not yet been updated.
        ServerListManager.getInstance(this.app).addObserver((o, arg) -> {
            if (arg.equals("success")) {
                rowsAtNotice[0] = list.getAdapter().getCount();
                notified.countDown();
            }
        });
        select.findViewById(R.id.actionbar_right_icon).performClick();
        assertTrue(notified.await(10, TimeUnit.SECONDS));
        assertEquals(3, rowsAtNotice[0]);
        // The fourth row appears once the main looper runs the posted update.
        waitFor(() -> list.getAdapter().getCount() == 4);

        list.performItemClick(null, 2, 2);
        // Picking a row sets result code 1000 and returns the picked server's id in the
        // "server_id" extra; row 2 carries id 2.
        assertEquals(1000, shadowOf(select).getResultCode());
        Intent result = shadowOf(select).getResultIntent();
        assertEquals(2, result.getIntExtra("server_id", -1));

        // Robolectric hands the result to MainActivity, which shows the chosen server at once.
        shadowOf(main).receiveResult(pick, 1000, result);
        assertEquals("Germany", text(main, R.id.btn_select_server_txt));

        // A new MainActivity reads the saved choice, so Germany shows once its list is in.
        final MainActivity next = launchMain();
        waitFor(() -> text(next, R.id.btn_select_server_txt).equals("Germany"));
    }

    @Test
    public void managerRules() throws Exception {
        // The same singleton the activities use, because getInstance keys on the application.
        ServerListManager manager = ServerListManager.getInstance(this.app);
        final List<Object> messages = new ArrayList<>();
        // messages is locked because notifications arrive on fetch threads while the test thread
        // reads the list.
        manager.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                synchronized (messages) {
                    messages.add(arg);
                }
            }
        });
        manager.fetchServerList();
        waitFor(() -> !manager.isServerListEmpty());

        // an id the list lacks falls back to the first entry
        assertEquals("Auto", manager.getServerById(99).getServerName());
        // callers get a copy
        manager.getServerList().clear();
        assertFalse(manager.isServerListEmpty());

        // a body that is no list fails, and keeps the list
        HttpServer bad = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        bad.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 8);
            exchange.getResponseBody().write("not json".getBytes());
            exchange.close();
        });
        bad.start();
        try {
            setApiUrl("http://127.0.0.1:" + bad.getAddress().getPort() + "/");
            manager.fetchServerList();
            waitFor(() -> {
                synchronized (messages) {
                    return messages.contains("failed");
                }
            });
            // The earlier list survives the failed fetch.
            assertNotEquals(0, manager.getServerList().size());
        } finally {
            bad.stop(0);
        }
    }
}
