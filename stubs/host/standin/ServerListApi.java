// Stand-in for the app's server list API, which can't be had here: an HTTP server on 127.0.0.1 that
// serves the JSON list the app parses, built from the tunnel servers it is given. Entry id 0,
// first, is the automatic choice and holds every address.
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ServerListApi implements AutoCloseable {
    private final HttpServer http;
    private final List<Map<String, Object>> entries = new ArrayList<>();
    private final List<Map<String, Object>> allAddresses = new ArrayList<>();

    public ServerListApi() throws IOException {
        this.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        this.http.createContext("/", this::serve);
        this.http.start();
        this.entries.add(entry(0, "Auto", "auto", "Fast", this.allAddresses));
    }

    /** Lists a server with the addresses of these tunnel servers; ids follow the order added. */
    public synchronized void addServer(String name, String flagCode, String speed, TunnelServer... tunnels) {
        List<Map<String, Object>> addresses = new ArrayList<>();
        for (TunnelServer tunnel : tunnels) {
            Map<String, Object> address = new LinkedHashMap<>();
            address.put("ip", tunnel.getIp());
            address.put("port", tunnel.getPort());
            addresses.add(address);
        }
        this.allAddresses.addAll(addresses);
        this.entries.add(entry(this.entries.size(), name, flagCode, speed, addresses));
    }

    private static Map<String, Object> entry(int id, String name, String flagCode, String speed,
                                             List<Map<String, Object>> servers) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("id", id);
        entry.put("name", name);
        entry.put("flagCode", flagCode);
        entry.put("speed", speed);
        entry.put("servers", servers);
        return entry;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + this.http.getAddress().getPort() + "/server_list";
    }

    private void serve(HttpExchange exchange) throws IOException {
        byte[] body;
        synchronized (this) {
            body = new Gson().toJson(this.entries).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        this.http.stop(0);
    }
}
