/*
 * Holds one server endpoint, a host string and port.
 */
package com.valtavo.circle;

public class IpAddress {
    private String ip;
    private int port;

    String getIp() {
        return this.ip;
    }

    int getPort() {
        return this.port;
    }
}
