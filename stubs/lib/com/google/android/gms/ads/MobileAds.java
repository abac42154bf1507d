// Stand-in for Google's AdMob SDK (com.google.android.gms.ads), which is not served: an ad service,
// not rebuilt. Initialization does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }
}
