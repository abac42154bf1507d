/*
 * Drives MainActivity's drawer, menu list and action bar through Robolectric and checks the
 * intents they start. It then builds AboutActivity and WebViewActivity from those intents, so what
 * one screen sends is what the next one receives.
 */
package com.valtavo.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

/**
 * The drawer, its menu entries, the share button, and the About and privacy screens.
 */
public class MenuTest extends HostTest {

    private static void animateDrawer(DrawerLayout drawer, boolean open) {
        // The drawer moves only as time passes and computeScroll steps it. Each pass advances the
        // looper by one 16 ms frame and stops at the wanted state or after 200 frames, about 3.2
        // s.
        for (int i = 0; i < 200 && drawer.isDrawerOpen(Gravity.START) != open; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    @Test
    public void menuButtonOpensAndClosesDrawer() {
        MainActivity main = launchMain();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);

        main.findViewById(R.id.actionbar_left_icon).performClick();
        animateDrawer(drawer, true);
        assertTrue(drawer.isDrawerOpen(Gravity.START));

        main.findViewById(R.id.actionbar_left_icon).performClick();
        animateDrawer(drawer, false);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
    }

    @Test
    public void rateUsOpensStoreListing() {
        MainActivity main = launchMain();
        ListView menu = main.findViewById(R.id.left_menu_list);
        // No row view is passed; position 0 is the entry expected to open the store listing.
        menu.performItemClick(null, 0, 0);

        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The listing is addressed by the app's package id, and the intent is pinned to the
        // com.android.vending package.
        assertEquals("market://details?id=com.valtavo.circle", market.getDataString());
        assertEquals("com.android.vending", market.getPackage());
    }

    @Test
    public void menuAndActionBarShareSendText() {
        MainActivity main = launchMain();
        ((ListView) main.findViewById(R.id.left_menu_list)).performItemClick(null, 1, 1);
        main.findViewById(R.id.actionbar_right_icon).performClick();

        for (int i = 0; i < 2; i++) {
            Intent chooser = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            // Only the ending is fixed, so the share text may change as long as it ends with the
            // app's package id.
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=com.valtavo.circle"));
        }
    }

    @Test
    public void aboutShowsVersionAndBackFinishes() {
        MainActivity main = launchMain();
        ((ListView) main.findViewById(R.id.left_menu_list)).performItemClick(null, 2, 2);
        Intent intent = shadowOf(main).getNextStartedActivity();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();

        assertEquals("About", text(about, R.id.actionbar_title));
        // Matches VersionInfo.getVersion with VERSION_NAME "1.0.0".
        assertEquals("Version 1.0.0", text(about, R.id.about_txt_version));
        about.findViewById(R.id.actionbar_left_icon).performClick();
        // The left icon acts as back here and finishes the screen.
        assertTrue(about.isFinishing());
    }

    @Test
    public void privacyPageKeepsLinksAndStepsBack() {
        // Built with no intent, because the privacy entry doesn't depend on how About was opened.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.privacy).performClick();
        Intent intent = shadowOf(about).getNextStartedActivity();
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("Privacy Policy", text(page, R.id.actionbar_title));

        // The WebView has no id here, so the test takes the first child of the content root.
        WebView webView = (WebView) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://api.appmaker.example/privacy_policy.html", shadowOf(webView).getLastLoadedUrl());

        String link = "http://api.appmaker.example/terms.html";
        // true means the page's client handles the link itself, loading it in the same WebView, as
        // the next check shows.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
        assertEquals(link, shadowOf(webView).getLastLoadedUrl());

        // the host's page history: the policy page, then the link
        shadowOf(webView).pushEntryToHistory("http://api.appmaker.example/privacy_policy.html");
        shadowOf(webView).pushEntryToHistory(link);
        // With history left, back goes back one page and keeps the activity open.
        pressBack(page);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(page.isFinishing());
        // The history now sits at its first entry, so back finishes the page.
        pressBack(page);
        assertTrue(page.isFinishing());
    }

    private static void pressBack(WebViewActivity page) {
        // Both the down and the up event are sent, so back is seen whichever one the page acts on.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
