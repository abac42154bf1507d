/*
 * Base for the Robolectric tests. Before each test it builds the API and two tunnel servers,
 * writes the API URL into the preferences ServerListManager reads, and makes bindService with the
 * service's action return the created service's binder. After each test it closes all three.
 * Subclasses then launch activities and use waitFor until the app's background threads have
 * finished.
 */
package com.valtavo.circle;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.valtavo.circle.service.CenterVpnServcie;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.concurrent.Callable;

import standin.ServerListApi;
import standin.TunnelServer;

/**
 * Does the host's part, as Android would: the list API and two VPN servers on 127.0.0.1 with the
 * app's API setting pointed at them, and the service's binder registered for MainActivity's bind
 * intent.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected Application app;
    protected ServerListApi api;
    protected TunnelServer tunnelUs;
    protected TunnelServer tunnelDe;

    @Before
    public void startHost() throws IOException {
        this.app = RuntimeEnvironment.getApplication();
        this.tunnelUs = new TunnelServer();
        this.tunnelDe = new TunnelServer();
        this.api = new ServerListApi();
        this.api.addServer("United States", "us", "120 ms", this.tunnelUs);
        this.api.addServer("Germany", "de", "80 ms", this.tunnelDe);
        setApiUrl(this.api.getUrl());

        // create() runs onCreate. The binder comes from onBind with the same intent, whose action
        // equals ACTION_BIND, so the service's own binder is returned.
        CenterVpnServcie service = Robolectric.buildService(CenterVpnServcie.class).create().get();
        Intent bind = new Intent("com.circle.vpn.service").setPackage(this.app.getPackageName());
        shadowOf(this.app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(this.app, CenterVpnServcie.class), service.onBind(bind));
    }

    @After
    public void stopHost() throws IOException {
        this.api.close();
        this.tunnelUs.close();
        this.tunnelDe.close();
    }

    protected SharedPreferences prefs() {
        // Uses the file name ServerListManager uses, so tests can seed and read its stored list,
        // URL and choice.
        return this.app.getSharedPreferences("server_list", Context.MODE_PRIVATE);
    }

    protected void setApiUrl(String url) {
        // commit rather than apply, so the value is written before the next step reads it.
        prefs().edit().putString("api_url", url).commit();
    }

    protected MainActivity launchMain() {
        // setup drives the activity through create, start and resume until it is visible.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper until the condition holds; the app's work runs on its own threads. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 10 s. Each pass sleeps 10 ms so the app's threads can run, then runs the
        // tasks they posted to the main looper.
        long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
