package com.daltavik.tw.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.daltavik.tw.gp.sdk.SDKManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Host host;
    private ActivityController<MainActivity> controller;

    @Before
    public void start() throws Exception {
        host = new Host();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void stop() {
        host.server.stop();
    }

    @Test
    public void loginSendsTheServersUidAndTokenToUnity() throws Exception {
        SDKManager.getInstance().Login("");
        String message = Host.await(() -> Host.lastUnityMessage("OnLoginSuccess"));
        assertNotNull(message);
        assertTrue(message, message.contains("\"uid\":\"10001\""));
    }
}
