/*
 * Keeps the app-wide server list and the user's chosen server id, in memory and in
 * SharedPreferences. loadCachedServerList restores the body saved by the last successful fetch.
 * fetchServerList and refreshServerListSilently download a fresh JSON list on a new thread; a
 * parsed, non-empty list replaces the in-memory one, and its raw body is saved for the next start.
 * Observers are told through send on whichever thread did the work, so a fetch result reaches them
 * on the fetch thread, not the UI thread. Reads and replacements of the list hold the manager's
 * lock.
 */
package com.valtavo.circle;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

/**
 * Holds the server list from the app's API and the user's choice, both kept in SharedPreferences.
 * Observers get plain strings: "getting", "success", "failed" and "silent_success".
 */
public class ServerListManager extends Observable {
    private static final String PREFS_NAME = "server_list";
    private static final String KEY_API_URL = "api_url";
    private static final String KEY_SERVER_LIST = "server_list";
    private static final String KEY_USER_CHOICE = "user_choice";
    private static final String DEFAULT_API_URL = "http://api.appmaker.example/server_list";

    /**
     * Replaced, with an empty list, when getInstance sees a different application context; each
     * Application gets its own manager until it loads a list.
     */
    private static ServerListManager instance;

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Only ever replaced as a whole, never changed in place.
     */
    private List<ServerItem> serverList = new ArrayList<>();

    private ServerListManager(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * One instance for the application whose context is given.
     */
    public static synchronized ServerListManager getInstance(Context context) {
        // Keying on the application context means the singleton never holds an Activity, and every
        // caller in one app shares the same instance.
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new ServerListManager(app);
        }
        return instance;
    }

    /**
     * A copy: callers may change it without touching the manager's list.
     */
    public synchronized List<ServerItem> getServerList() {
        return new ArrayList<>(this.serverList);
    }

    public synchronized boolean isServerListEmpty() {
        return this.serverList.isEmpty();
    }

    /**
     * The entry with this id; the first entry when the list has none.
     */
    public synchronized ServerItem getServerById(int id) {
        for (ServerItem server : this.serverList) {
            if (server.getId() == id) {
                return server;
            }
        }
        // With an empty list get(0) throws IndexOutOfBoundsException, so this needs a non-empty
        // list.
        return this.serverList.get(0);
    }

    public void saveUserChoice(int serverId) {
        this.prefs.edit().putInt(KEY_USER_CHOICE, serverId).apply();
    }

    public int getUserChoice() {
        // Returns 0 until saveUserChoice runs; an id that is missing from the list still resolves
        // through getServerById's first-entry fallback.
        return this.prefs.getInt(KEY_USER_CHOICE, 0);
    }

    /**
     * Loads the list kept from the last successful fetch, and sends "success" when it holds
     * servers.
     */
    public void loadCachedServerList() {
        // A missing key and a stored body that won't parse both give null, so a first start sends
        // nothing and leaves the list empty.
        List<ServerItem> cached = parse(this.prefs.getString(KEY_SERVER_LIST, null));
        if (cached != null) {
            synchronized (this) {
                this.serverList = cached;
            }
            this.send("success");
        }
    }

    public void fetchServerList() {
        // "getting" goes out on the caller's thread before the download thread starts, so
        // observers always see it before any result.
        this.send("getting");
        this.fetch(false);
    }

    public void refreshServerListSilently() {
        this.fetch(true);
    }

    /**
     * Fetches off the UI thread; a silent fetch sends only "silent_success", and nothing on
     * failure.
     */
    private void fetch(final boolean silent) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The URL is read from preferences on every fetch, so a changed api_url takes
                // effect on the next fetch without a new manager.
                String body = download(prefs.getString(KEY_API_URL, DEFAULT_API_URL));
                List<ServerItem> servers = parse(body);
                // Only a parsed, non-empty list replaces the current one; on failure the old list
                // and the saved body both stay.
                if (servers != null) {
                    synchronized (ServerListManager.this) {
                        serverList = servers;
                    }
                    // The raw body is saved, not a re-serialised list; loadCachedServerList later
                    // runs it through the same parse.
                    prefs.edit().putString(KEY_SERVER_LIST, body).apply();
                    send(silent ? "silent_success" : "success");
                } else if (!silent) {
                    send("failed");
                }
            }
        }).start();
    }

    private void send(String message) {
        // notifyObservers does nothing unless setChanged came first, and it clears that flag, so
        // every message needs both calls.
        this.setChanged();
        this.notifyObservers(message);
    }

    /**
     * The response body, or null when the API can't be reached or answers with an error.
     */
    private static String download(String apiUrl) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(apiUrl).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // getInputStream throws an IOException for HTTP statuses of 400 and above, which ends
            // in the catch below and returns null.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                // Decoded as UTF-8 whatever charset the response declares.
                return out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The servers in a JSON body, or null when it holds no usable list.
     */
    private static List<ServerItem> parse(String body) {
        if (body == null) {
            return null;
        }
        try {
            List<ServerItem> servers = new Gson().fromJson(body, new TypeToken<List<ServerItem>>() {
            }.getType());
            // An empty array, or the JSON literal null, also counts as failure, so an empty list
            // is never saved or reported as success.
            return servers == null || servers.isEmpty() ? null : servers;
        } catch (JsonParseException e) {
            return null;
        }
    }
}
