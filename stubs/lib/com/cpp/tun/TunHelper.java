// Stand-in for the native tun helper (com.cpp.tun with the device library libvpn.so), which is not
// served: a device library, not rebuilt.
package com.cpp.tun;

public class TunHelper {
    public static String getDebugInfo() {
        return "TunHelper stand-in: no native tun library";
    }
}
