/*
 * Describes one selectable server by id, display name, flag code and speed text, plus a list of
 * endpoints from which getRandomServerIp picks one at random with equal odds.
 */
package com.valtavo.circle;

import java.util.List;
import java.util.Random;

public class ServerItem {
    private int id;
    private String name;
    private String flagCode;
    private String speed;

    private List<IpAddress> servers;

    public ServerItem(String serverName, String flagCode, String speed){
        this.name = serverName;
        this.flagCode = flagCode;
        this.speed = speed;
    }

    public int getId() {
        return this.id;
    }

    public String getServerName() {
        return this.name;
    }

    public String getFlagCode() {
        return this.flagCode;
    }

    public String getSpeed() {
        return this.speed;
    }

    public IpAddress getRandomServerIp() {
        Random r = new Random();
        // The endpoint list must not be empty, since nextInt(0) throws IllegalArgumentException.
        // With three endpoints, the index is 0, 1 or 2.
        return this.servers.get(r.nextInt(this.servers.size()));
    }
}
