/*
 * Starts TokenRefreshService with the instance-id event and checks that it stores the current
 * token in its static field. After login and SendRoleInfo, the test waits for two server reports,
 * the first carrying that token as pushToken. A second test checks that MyJobService stops itself
 * after one start command.
 */
package com.torrora.android.sdk.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.daltavik.tw.gp.Host;
import com.daltavik.tw.gp.MainActivity;
import com.daltavik.tw.gp.sdk.SDKManager;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The push token refresh and the scheduled job. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void aRefreshedTokenGoesOutAsPushToken() throws Exception {
        Host host = new Host();
        Robolectric.buildService(TokenRefreshService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);
        String token = FirebaseInstanceId.getInstance().getToken();
        assertFalse(token.isEmpty());
        assertEquals(token, TokenRefreshService.token);
        Robolectric.buildActivity(MainActivity.class).setup();
        Host.login();
        SDKManager.getInstance().SendRoleInfo("{\"type\":\"1\",\"playerid\":\"r1\",\"playername\":\"Ichigo\","
                + "\"viplevel\":\"3\",\"serverid\":\"s1\",\"gangname\":\"Gotei\"}");
        // Waits for two reports and checks only the first one for the token.
        assertTrue(Host.await(() -> host.server.reports.size() == 2));
        assertEquals(token, host.server.reports.get(0).getString("pushToken"));
        host.server.stop();
    }

    @Test
    public void theJobServiceRunsAJobAndStops() {
        // The execute action delivered through startCommand must end with the service stopping
        // itself.
        MyJobService service = Robolectric.buildService(MyJobService.class,
                new Intent("com.firebase.jobdispatcher.ACTION_EXECUTE")).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
