// Stand-in for Google's AdMob SDK (com.google.android.gms.ads): the two ad sizes the app uses, in dp
// (-1 for the full width).
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);
    /**
     * Fixed at 50 dp high here; the SDK's smart banner height follows the screen.
     */
    public static final AdSize SMART_BANNER = new AdSize(-1, 50);

    final int widthDp;
    final int heightDp;

    private AdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }
}
