/*
 * Binds the payment, user center and share binders of QuickGameSdkService through bindService and
 * checks their results against the SDK server. Each result comes back as a broadcast under one of
 * ACTIONS, prefixed with the SDK's action namespace. One receiver stores the broadcasts in answers
 * by suffix, and answer removes and formats the one a test expects. Tests that need a session call
 * login first.
 */
package com.torrora.android.sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.daltavik.tw.gp.Host;
import com.daltavik.tw.gp.MainActivity;
import com.torrora.android.sdk.bean.QGOrderInfo;
import com.torrora.android.sdk.bean.QGRoleInfo;
import com.torrora.android.sdk.net.ConnectManager;
import com.torrora.android.sdk.net.HttpRequestUtils;
import com.torrora.android.sdk.net.ServerApi;
import com.torrora.android.sdk.service.binder.FacebookShareBinder;
import com.torrora.android.sdk.service.binder.PaymentBinder;
import com.torrora.android.sdk.service.binder.UserCenterBinder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The binders that QuickGameSdkService hands out, against the SDK server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SdkServiceTest {
    /**
     * Action suffixes the receiver listens for, spelled as the binders broadcast them.
     */
    private static final String[] ACTIONS = {"PAY_ORDER", "VERIFY_GOOGLE_PLAY", "VERIFY_GOOGLE_PLAY_ON_START",
            "GET_USERINFO", "GET_USERINFO_ERROR", "THIRD_LOGIN_BIND", "THIRD_LOGIN_UNBIND", "MODIYF_PASSWORD",
            "GET_CDKEY_SUCCESS", "GET_CDKEY_FAIL", "FB_ACT_INIT", "FB_LIKE_EVENT", "FB_INVITE_EVENT", "FB_USER_CLAIM_EVENT"};
    /**
     * Keyed by action suffix. A later broadcast with the same suffix replaces one not yet read.
     */
    private final Map<String, Intent> answers = new HashMap<>();
    private Host host;
    private PaymentBinder payment;
    private UserCenterBinder userCenter;
    private FacebookShareBinder facebook;

    @Before
    public void start() throws Exception {
        host = new Host();
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction("com.torrora.android.sdk." + action);
        }
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the shared prefix so tests can look answers up by suffix alone.
                answers.put(intent.getAction().substring("com.torrora.android.sdk.".length()), intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        payment = (PaymentBinder) bind(QuickGameSdkService.ACTION_PAYMENT);
        userCenter = (UserCenterBinder) bind(QuickGameSdkService.ACTION_USER_CENTER);
        facebook = (FacebookShareBinder) bind(QuickGameSdkService.ACTION_FACEBOOK_SHARE);
    }

    @After
    public void stop() {
        host.server.stop();
    }

    /**
     * Binds with an explicit class and BIND_AUTO_CREATE. The array carries the binder out of the
     * connection callback, and the method waits until it is set.
     */
    private IBinder bind(String action) throws Exception {
        IBinder[] bound = new IBinder[1];
        host.app.bindService(new Intent(action).setClass(host.app, QuickGameSdkService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                bound[0] = service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        return Host.await(() -> bound[0]);
    }

    private void login() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        Host.login();
    }

    /** The answer broadcast under the action: "true data" or "false message". */
    private String answer(String action) throws Exception {
        // Removing the intent makes a repeat call wait for a fresh broadcast. The message extra is
        // preferred over data; for example, a refused order gives "false no goods".
        Intent intent = Host.await(() -> answers.remove(action));
        String text = intent.getStringExtra("message") != null ? intent.getStringExtra("message") : intent.getStringExtra("data");
        return intent.getBooleanExtra("success", false) + " " + text;
    }

    /**
     * start does not log in, so every call meets no session. verifyGooglePlay reports under
     * PAY_ORDER. The bind, unbind and share-init calls carry a JSON error with id 0 and an empty
     * message instead of the network text.
     */
    @Test
    public void loggedOutCallsGetTheirErrorBroadcast() throws Exception {
        payment.payOrder(new QGOrderInfo(), new QGRoleInfo());
        assertEquals("false Network error, please try again.", answer("PAY_ORDER"));
        payment.verifyGooglePlay("{}", "sig");
        assertEquals("false Network error, please try again.", answer("PAY_ORDER"));
        userCenter.getUserInfo();
        assertEquals("false Network error, please try again.", answer("GET_USERINFO_ERROR"));
        userCenter.modifyPassword("a", "b");
        assertEquals("false Network error, please try again.", answer("MODIYF_PASSWORD"));
        userCenter.getCdkey();
        assertEquals("false Network error, please try again.", answer("GET_CDKEY_FAIL"));
        userCenter.bindThirdLogin("fb-1", "Ichigo", "facebook", "t", "a");
        assertEquals("false {\"id\":0,\"message\":\"\"}", answer("THIRD_LOGIN_BIND"));
        userCenter.unbindThirdLogin("fb-1", "facebook");
        assertEquals("false {\"id\":0,\"message\":\"\"}", answer("THIRD_LOGIN_UNBIND"));
        facebook.initFbAct("s1", "r1");
        assertEquals("false {\"id\":0,\"message\":\"\"}", answer("FB_ACT_INIT"));
    }

    /**
     * An order with goods gets server number "QG1" written into it. An order without goods is
     * refused.
     */
    @Test
    public void payOrderMakesAnOrderOrBroadcastsTheRefusal() throws Exception {
        login();
        QGOrderInfo order = new QGOrderInfo();
        order.setGoodsId("gems_100");
        payment.payOrder(order, new QGRoleInfo());
        assertTrue(answer("PAY_ORDER").startsWith("true "));
        assertEquals("QG1", order.getQkOrderNo());
        payment.payOrder(new QGOrderInfo(), new QGRoleInfo());
        assertEquals("false no goods", answer("PAY_ORDER"));
    }

    /**
     * Unbinding twice fails the second time with error id "31".
     */
    @Test
    public void userCenterCalls() throws Exception {
        login();
        userCenter.getUserInfo();
        assertEquals("true null", answer("GET_USERINFO"));
        userCenter.bindThirdLogin("fb-1", "Ichigo", "facebook", "t", "a");
        assertEquals("true {\"facebook\":\"fb-1\"}", answer("THIRD_LOGIN_BIND"));
        userCenter.unbindThirdLogin("fb-1", "facebook");
        assertEquals("true {}", answer("THIRD_LOGIN_UNBIND"));
        userCenter.unbindThirdLogin("fb-1", "facebook");
        assertEquals("false {\"id\":\"31\",\"message\":\"not bound\"}", answer("THIRD_LOGIN_UNBIND"));
    }

    @Test
    public void facebookEventsAnswerWithArrays() throws Exception {
        login();
        facebook.initFbAct("s1", "r1");
        // The share URL is built from the server URL, with slashes escaped as the JSON text shows
        // them.
        assertEquals("true [{\"actId\":\"share\",\"fburl\":\"" + host.server.url().replace("/", "\\/") + "fb\\/s1\\/r1\"}]",
                answer("FB_ACT_INIT"));
        facebook.fbLikeEvent("s1", "r1", "page", "u");
        assertTrue(answer("FB_LIKE_EVENT").contains("\"edgeType\":\"page\""));
        facebook.fbInviteEvent("s1", "r1", "5");
        assertTrue(answer("FB_INVITE_EVENT").contains("\"totalUser\":\"5\""));
        facebook.fbUserClaimEvent("s1", "r1", "a1", "1");
        assertTrue(answer("FB_USER_CLAIM_EVENT").contains("\"claimStatus\":\"1\""));
        // The four share calls leave three reports on the server.
        assertEquals(3, host.server.reports.size());
    }

    /**
     * Both hosts are unreachable, so login returns the connection error. Pointing the second entry
     * at the server makes login succeed, which shows that a failed host passes the request on to
     * the next one.
     */
    @Test
    public void postRequestMovesOnToTheNextHost() {
        ConnectManager.ACCESS_URLS = new String[]{"http://127.0.0.1:1/", "http://127.0.0.1:2/"};
        JSONObject answer = ServerApi.login(HttpRequestUtils.buildParams(host.app, null));
        assertEquals("Connection failed, please check your network.", answer.optString("error"));
        ConnectManager.ACCESS_URLS[1] = host.server.url();
        assertTrue(ServerApi.login(HttpRequestUtils.buildParams(host.app, null)).optBoolean("result"));
        // the next request starts at the host that answered
        ConnectManager.ACCESS_URLS = new String[]{host.server.url(), host.server.url()};
        assertTrue(ServerApi.login(HttpRequestUtils.buildParams(host.app, null)).optBoolean("result"));
    }

    @Test
    public void fetchBackupDomainListsBackupDomains() throws Exception {
        // Returns JSON whose data object names the backup host.
        JSONObject backup = ConnectManager.getInstance().fetchBackupDomain();
        assertEquals("http://sdk.gamehost.example", backup.getJSONObject("data").getString("host"));
    }
}
