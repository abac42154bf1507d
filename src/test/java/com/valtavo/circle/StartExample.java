/*
 * Prints the server, connect and version labels once the server button's text no longer starts
 * with "Getting". It asserts nothing, so it passes whatever those labels read.
 */
package com.valtavo.circle;

import org.junit.Test;

/**
 * The start: the host launches MainActivity, lets its work finish and prints the main screen.
 * Run with: mvn -B -ntp test -Dtest=StartExample
 */
public class StartExample extends HostTest {
    @Test
    public void start() throws Exception {
        final MainActivity main = launchMain();
        waitFor(() -> !text(main, R.id.btn_select_server_txt).startsWith("Getting"));
        System.out.println("Server:  " + text(main, R.id.btn_select_server_txt));
        System.out.println("Connect: " + text(main, R.id.btn_connect_txt));
        System.out.println("Version: " + text(main, R.id.main_txt_version));
    }
}
