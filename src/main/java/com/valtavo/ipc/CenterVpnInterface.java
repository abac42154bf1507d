/*
 * Declares the calls a client makes on the VPN service, and a Binder base that the service
 * implements. asInterface turns a bound IBinder back into that object.
 */
package com.valtavo.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Calls MainActivity makes on the bound VPN service. The service runs in the app's own process, so
 * the binder carries the local interface and no Parcel marshalling is needed.
 */
public interface CenterVpnInterface extends IInterface {
    void registerCallback(CenterVpnCallback callback) throws RemoteException;

    String getStatus() throws RemoteException;

    void connect(String ip, int port) throws RemoteException;

    void disconnect() throws RemoteException;

    abstract class CenterVpnInterfaceStub extends Binder implements CenterVpnInterface {
        private static final String DESCRIPTOR = "com.valtavo.ipc.CenterVpnInterface";

        public CenterVpnInterfaceStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static CenterVpnInterface asInterface(IBinder binder) {
            // A null binder gives null.
            if (binder == null) {
                return null;
            }
            // Only a binder in this process returns the object that attachInterface registered; a
            // proxy for another process returns null here.
            return (CenterVpnInterface) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
