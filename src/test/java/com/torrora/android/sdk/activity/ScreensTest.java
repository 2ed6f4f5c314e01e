/*
 * Builds the web recharge screen and the agreement screen directly with Robolectric, with no Host
 * or server, and checks what they show and how their buttons and back key close them.
 */
package com.torrora.android.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.daltavik.tw.gp.R;
import com.torrora.android.sdk.model.RechargeConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The web recharge screen and the agreement screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void rechargeScreenLoadsTheRechargePageAndCloses() {
        // Set before the screen is built, because the page loads during setup.
        RechargeConfig.rechargeUrl = "http://127.0.0.1/recharge";
        OfficialRechargeActivity screen = Robolectric.buildActivity(OfficialRechargeActivity.class).setup().get();
        WebView webView = screen.findViewById(R.id.web_view);
        assertEquals("http://127.0.0.1/recharge", shadowOf(webView).getLastLoadedUrl());
        // Keys other than back are not consumed and leave the screen open; only the close button
        // finishes it.
        assertFalse(screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null));
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.close_button).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void rechargeScreenGoesBackInThePageBeforeClosing() {
        OfficialRechargeActivity screen = Robolectric.buildActivity(OfficialRechargeActivity.class).setup().get();
        // While the page has history, back is consumed and the screen stays open. Once the history
        // is gone, back finishes the screen.
        shadowOf((WebView) screen.findViewById(R.id.web_view)).setCanGoBack(true);
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        assertFalse(screen.isFinishing());
        shadowOf((WebView) screen.findViewById(R.id.web_view)).setCanGoBack(false);
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void agreementShowsItsTextAndCloses() {
        // The agreement text comes from the "agree" extra.
        Intent intent = new Intent().putExtra("agree", "Terms of service");
        Simple_agreement screen = Robolectric.buildActivity(Simple_agreement.class, intent).setup().get();
        assertEquals("Terms of service", ((TextView) screen.findViewById(R.id.agreement_text)).getText().toString());
        screen.findViewById(R.id.back_button).performClick();
        assertTrue(screen.isFinishing());
    }
}
