/*
 * Declares the three calls the service makes on its listener, and a Binder base for listeners to
 * extend. The base's constructor registers the object under its descriptor, so within the process
 * the binder hands back that same Java object.
 */
package com.valtavo.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Calls the VPN service makes back to MainActivity: status strings, error codes and the end of a
 * tunnel.
 */
public interface CenterVpnCallback extends IInterface {
    void onMessage(String msg) throws RemoteException;

    void onStateChanged(int result) throws RemoteException;

    void onDisconnected() throws RemoteException;

    abstract class CenterVpnCallbackStub extends Binder implements CenterVpnCallback {
        private static final String DESCRIPTOR = "com.valtavo.ipc.CenterVpnCallback";

        public CenterVpnCallbackStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
