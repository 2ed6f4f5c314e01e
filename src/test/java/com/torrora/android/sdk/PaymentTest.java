/*
 * Runs the SDK payment path from SDKManager.Pay and QuickGameManager.pay through the SDK server
 * and host.billing. start builds a fresh Host, sets up MainActivity under a controller and logs
 * in; stop shuts down the server. A purchase completes once the activity has launched an
 * IntentSender request. finishPurchase then takes the billing result and feeds it to
 * onActivityResult with request code 10001. Callbacks report through outcome, which the tests
 * await.
 */
package com.torrora.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.daltavik.tw.gp.Host;
import com.daltavik.tw.gp.MainActivity;
import com.daltavik.tw.gp.sdk.SDKManager;
import com.torrora.android.sdk.bean.QGOrderInfo;
import com.torrora.android.sdk.bean.QGRoleInfo;
import com.torrora.android.sdk.net.HttpRequestUtils;
import com.torrora.android.sdk.net.ServerApi;
import com.torrora.android.sdk.service.SessionManager;

import java.util.HashMap;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Unity's Pay and the billing helper, through the SDK server and the Google Play stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /**
     * Order JSON for SDKManager.Pay. payWithAKeyMissingThrows renames its goodsId key to show that
     * the key is required.
     */
    private static final String ORDER = "{\"productName\":\"Gems\",\"orderId\":\"game-1\",\"price\":\"4.99\","
            + "\"goodsId\":\"gems_100\",\"roleId\":\"r1\",\"roleName\":\"Ichigo\",\"roleLevel\":\"3\","
            + "\"serviceName\":\"s1\",\"vipLevel\":\"1\",\"partyName\":\"Gotei\"}";
    private Host host;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Null until a payment callback fires; each callback overwrites it with its kind followed by
     * the product and server order numbers, or with the failure message.
     */
    private String outcome;

    @Before
    public void start() throws Exception {
        host = new Host();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Host.login();
    }

    @After
    public void stop() {
        host.server.stop();
    }

    /**
     * Builds an order with the given product order id and goods "gems_100", with an empty role,
     * and records the callback that fires in outcome.
     */
    private void pay(String orderId) {
        QGOrderInfo order = new QGOrderInfo();
        order.setProductOrderId(orderId);
        order.setGoodsId("gems_100");
        QuickGameManager.getInstance().pay(activity, order, new QGRoleInfo(), new QuickGameManager.QGPaymentCallback() {
            @Override
            public void onPaySuccess(String productOrder, String qgOrder, String orderMessage) {
                outcome = "success " + productOrder + " " + qgOrder;
            }

            @Override
            public void onPayFailed(String productOrder, String qgOrder, String orderMessage) {
                outcome = "failed " + orderMessage;
            }

            @Override
            public void onPayCancel(String productOrder, String qgOrder, String orderMessage) {
                outcome = "cancel " + productOrder + " " + qgOrder;
            }
        });
    }

    /** Plays the user on Google Play's purchase screen, once the app has opened it. */
    private void finishPurchase() throws Exception {
        finishPurchase(null);
    }

    /**
     * Waits until the last IntentSender request differs from before. Null waits for any launch,
     * and an earlier request object waits for a newer one. The billing result is then delivered
     * with request code 10001, the code unityPayMakesTheOrderAndOpensGooglePlay checks for.
     */
    private void finishPurchase(Object before) throws Exception {
        assertTrue(Host.await(() -> shadowOf(activity).getLastIntentSenderRequest() != before));
        Instrumentation.ActivityResult result = host.billing.finishPurchase();
        shadowOf(activity).callOnActivityResult(10001, result.getResultCode(), result.getResultData());
    }

    @Test
    public void unityPayMakesTheOrderAndOpensGooglePlay() throws Exception {
        SDKManager.getInstance().Pay(ORDER, "extras");
        assertNotNull(Host.await(() -> shadowOf(activity).getLastIntentSenderRequest()));
        assertEquals(10001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
    }

    /**
     * The receiver destroys the activity as soon as the PAY_ORDER broadcast arrives.
     */
    @Test
    public void closingTheGameWhileTheInventoryQueryRunsCallsNoListener() throws Exception {
        // the game closes right after the order is made, while the inventory query runs
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                controller.pause().stop().destroy();
            }
        }, new IntentFilter("com.torrora.android.sdk.PAY_ORDER"), Context.RECEIVER_NOT_EXPORTED);
        SDKManager.getInstance().Pay(ORDER, "extras");
        Host.await(() -> activity.isDestroyed());
        // Gives the background query time to finish. Idling then runs any work it posted to the
        // main thread, and no purchase screen may have been launched.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
    }

    /**
     * Pay parses ORDER and throws JSONException when goodsId is absent.
     */
    @Test(expected = JSONException.class)
    public void payWithAKeyMissingThrows() throws Exception {
        SDKManager.getInstance().Pay(ORDER.replace("\"goodsId\"", "\"goods\""), "");
    }

    /**
     * A purchase that does not pay ends in onPayCancel, carrying both the game order and the
     * server order "QG1".
     */
    @Test
    public void unpaidPurchaseIsACancel() throws Exception {
        pay("game-1");
        finishPurchase();
        assertEquals("cancel game-1 QG1", Host.await(() -> outcome));
    }

    /**
     * After success the purchase list for API version 3 is empty, which shows that the purchase
     * was consumed.
     */
    @Test
    public void paidPurchaseIsVerifiedAndConsumed() throws Exception {
        host.billing.setPays(true);
        pay("game-1");
        finishPurchase();
        assertEquals("success game-1 QG1", Host.await(() -> outcome));
        assertEquals(0, host.billing.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
    }

    /**
     * The first purchase completes at billing, but its result never reaches the activity. The test
     * verifies it with the server directly, so only its consume is outstanding. The second payment
     * must clear it first and then succeed as "QG2", leaving no owned purchases.
     */
    @Test
    public void aLeftoverPurchaseIsVerifiedAndConsumedFirst() throws Exception {
        host.billing.setPays(true);
        pay("game-1");
        assertNotNull(Host.await(() -> shadowOf(activity).getLastIntentSenderRequest()));
        Intent leftover = host.billing.finishPurchase().getResultData();
        // the server has verified it already, but its consume failed
        HashMap<String, Object> verify = new HashMap<>();
        verify.put("purchaseData", leftover.getStringExtra("INAPP_PURCHASE_DATA"));
        verify.put("signature", leftover.getStringExtra("INAPP_DATA_SIGNATURE"));
        assertTrue(ServerApi.verifyGooglePlay(HttpRequestUtils.buildParams(activity, verify)).getBoolean("result"));
        Object first = shadowOf(activity).getLastIntentSenderRequest();
        pay("game-2");
        finishPurchase(first);
        assertEquals("success game-2 QG2", Host.await(() -> outcome));
        assertEquals(0, host.billing.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
    }

    /**
     * Without a user session the order fails with the default network message before any purchase
     * screen opens.
     */
    @Test
    public void payWithoutLoginFailsWithTheDefaultMessage() throws Exception {
        SessionManager.getInstance().setUserSession(null);
        pay("game-1");
        assertEquals("failed Network error, please try again.", Host.await(() -> outcome));
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
    }

    /**
     * The purchase data is rewritten to name "QG9", an order the server never issued, so
     * verification fails with "unknown order QG9".
     */
    @Test
    public void aPurchaseTheServerDidNotIssueFails() throws Exception {
        host.billing.setPays(true);
        pay("game-1");
        assertNotNull(Host.await(() -> shadowOf(activity).getLastIntentSenderRequest()));
        Instrumentation.ActivityResult result = host.billing.finishPurchase();
        result.getResultData().putExtra("INAPP_PURCHASE_DATA",
                result.getResultData().getStringExtra("INAPP_PURCHASE_DATA").replace("\"QG1\"", "\"QG9\""));
        shadowOf(activity).callOnActivityResult(10001, result.getResultCode(), result.getResultData());
        assertEquals("failed unknown order QG9", Host.await(() -> outcome));
    }
}
