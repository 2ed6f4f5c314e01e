/*
 * Places payment orders with the server and verifies store purchases, reporting each outcome as a
 * broadcast from the owning service. Each public method schedules a Runnable through
 * service.runAsync that first requires a session with user data, then builds a parameter map,
 * sends it through HttpRequestUtils.buildParams and a ServerApi call, and counts the call as
 * successful only when the response has "result" set to true. Successes send the whole response
 * text with sendSuccessBroadcast; every failure goes through broadcastError, which reduces it to a
 * single message string. payOrder also writes the server's order number back into the caller's
 * QGOrderInfo.
 */
package com.torrora.android.sdk.service.binder;

import android.os.Binder;
import android.text.TextUtils;
import android.util.Log;

import com.iap.plugin.result.StoreAnswer;
import com.torrora.android.sdk.bean.QGOrderInfo;
import com.torrora.android.sdk.bean.QGRoleInfo;
import com.torrora.android.sdk.bean.QGUserData;
import com.torrora.android.sdk.net.HttpRequestUtils;
import com.torrora.android.sdk.net.ServerApi;
import com.torrora.android.sdk.service.QuickGameSdkService;
import com.torrora.android.sdk.service.SessionManager;
import com.torrora.android.sdk.resource.ResourceIds;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentBinder extends Binder {

    /**
     * Owning service, used to run tasks, build request parameters, read the default error string
     * and send broadcasts.
     */
    private QuickGameSdkService service;

    public PaymentBinder(QuickGameSdkService service) {
        this.service = service;
    }

    /**
     * Creates an order for the product and role given; on success the same orderInfo instance
     * receives the server order number through setQkOrderNo before the PAY_ORDER success broadcast
     * is sent.
     */
    public void payOrder(final QGOrderInfo orderInfo, final QGRoleInfo roleInfo) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Without a session or user data no request is sent, and a PAY_ORDER error with
                // the default message is broadcast.
                if (SessionManager.getInstance().getUserSession() == null || SessionManager.getInstance().getUserSession().getUserData() == null) {
                    broadcastError("com.torrora.android.sdk.PAY_ORDER", null);
                    return;
                }
                try {
                    QGUserData userData = SessionManager.getInstance().getUserSession().getUserData();
                    Log.d("QGPaymentBinder", "userData.getUid() = " + userData.getUid());
                    HashMap<String, Object> param = new HashMap<String, Object>();
                    param.put("uid", userData.getUid());
                    // The Runnable holds references to orderInfo and roleInfo, so their getters
                    // are read when the task runs, not when payOrder was called.
                    param.put("payType", orderInfo.getPayType());
                    param.put("orderSubject", orderInfo.getOrderSubject());
                    param.put("productOrderNo", orderInfo.getProductOrderId());//发单号
                    param.put("extrasParams", orderInfo.getExtrasParams());
                    param.put("serverName", roleInfo.getServerName());//角色服务器名
                    param.put("roleName", roleInfo.getRoleName());//角色名
                    param.put("roleLevel", roleInfo.getRoleLevel());//等级
                    param.put("goodsId", orderInfo.getGoodsId());//商品ID
                    JSONObject data = ServerApi.orderPay(HttpRequestUtils.buildParams(service, param));
                    Log.d("QGPaymentBinder", "orderPay=" + data.toString());
                    if (data.has("result")) {
                        Log.d("QGPaymentBinder", data.getBoolean("result") + "");
                    }
                    // has() is checked first so a response without "result" becomes an error
                    // broadcast instead of a JSONException; a non-boolean "result" still throws
                    // and ends in the catch.
                    if (data.has("result") && data.getBoolean("result")) {

                        Log.d("QGPaymentBinder", "11111111111");
                        // A missing "data" or "orderNo" is tolerated: the success broadcast still
                        // goes out, just without updating orderInfo.
                        if (data.has("data")) {
                            JSONObject orderData = data.getJSONObject("data");
                            if (orderData.has("orderNo")) {
                                Log.d("QGPaymentBinder", "orderNo==" + orderData.getString("orderNo"));
                                orderInfo.setQkOrderNo(orderData.getString("orderNo"));
                            }
                        }
                        // The full response, not only "data", is broadcast, so receivers read the
                        // order number from its data.orderNo field.
                        service.sendSuccessBroadcast("com.torrora.android.sdk.PAY_ORDER", data.toString());
                    } else {

                        Log.d("QGPaymentBinder", "2222222222222");
                        // Passing the response lets broadcastError use the server's error.message
                        // when there is one.
                        broadcastError("com.torrora.android.sdk.PAY_ORDER", data);
                    }
                } catch (Exception e) {

                    Log.d("QGPaymentBinder", "3333333333");
                    broadcastError("com.torrora.android.sdk.PAY_ORDER", null);
                }
            }
        };
        service.runAsync(r);
    }

    /**
     * Sends purchaseData and signature to the server for verification; the map holds only these
     * two values, and the outcome is reported under VERIFY_GOOGLE_PLAY.
     */
    public void verifyGooglePlay(final String purchaseData, final String signature) {
        Log.d("QGPaymentBinder", "verifyGooglePlay");

        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (SessionManager.getInstance().getUserSession() == null || SessionManager.getInstance().getUserSession().getUserData() == null) {
                    broadcastError("com.torrora.android.sdk.PAY_ORDER", null);
                    return;
                }
                try {
                    HashMap<String, Object> param = new HashMap<String, Object >();
                    param.put("signature", signature);
                    param.put("purchaseData", purchaseData);
                    JSONObject data = ServerApi.verifyGooglePlay(HttpRequestUtils.buildParams(service, param));
                    if (data.has("result") && data.getBoolean("result")) {
                        service.sendSuccessBroadcast("com.torrora.android.sdk.VERIFY_GOOGLE_PLAY", data.toString());
                    } else {
                        broadcastError("com.torrora.android.sdk.VERIFY_GOOGLE_PLAY", data);
                    }
                } catch (Exception e) {

                    broadcastError("com.torrora.android.sdk.VERIFY_GOOGLE_PLAY", null);
                }
            }
        };
        service.runAsync(r);
    }

    /**
     * Same request and response handling as verifyGooglePlay, but reported under
     * VERIFY_GOOGLE_PLAY_ON_START so receivers can keep these results apart from those of
     * verifyGooglePlay.
     */
    public void verifyGooglePlayOnStart(final String purchaseData, final String signature) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (SessionManager.getInstance().getUserSession() == null || SessionManager.getInstance().getUserSession().getUserData() == null) {
                    broadcastError("com.torrora.android.sdk.PAY_ORDER", null);
                    return;
                }
                try {
                    HashMap<String, Object> param = new HashMap<String, Object >();
                    param.put("signature", signature);
                    param.put("purchaseData", purchaseData);
                    JSONObject data = ServerApi.verifyGooglePlay(HttpRequestUtils.buildParams(service, param));
                    if (data.has("result") && data.getBoolean("result")) {
                        service.sendSuccessBroadcast("com.torrora.android.sdk.VERIFY_GOOGLE_PLAY_ON_START", data.toString());
                    } else {
                        broadcastError("com.torrora.android.sdk.VERIFY_GOOGLE_PLAY_ON_START", data);
                    }
                } catch (Exception e) {

                    broadcastError("com.torrora.android.sdk.VERIFY_GOOGLE_PLAY_ON_START", null);
                }
            }
        };
        service.runAsync(r);
    }

    /**
     * Verifies a StoreAnswer with the server using orderNo and appId; the outcome is reported
     * under VERIFY_ONESTORE.
     */
    public void verifyOnestore(final QGOrderInfo orderInfo, final String orderNo, final StoreAnswer result, final String appId) {
        Log.d("QGPaymentBinder", "verifyOnestore");

        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (SessionManager.getInstance().getUserSession() == null || SessionManager.getInstance().getUserSession().getUserData() == null) {
                    broadcastError("com.torrora.android.sdk.PAY_ORDER", null);
                    return;
                }
                try {
                    Log.d("QGPaymentBinder", "verifyOnestore");
                    String txid = "";
                    String receipt = "";
                    // Only a store code of "0000" supplies txid and receipt; for any other code
                    // both stay empty strings and the request is still sent. A null storeResult or
                    // code throws and ends in the catch.
                    if (result.storeResult.code.equals("0000")) {
                        txid = result.storeResult.txid;
                        receipt = result.storeResult.receipt;

                        Log.e("QGPaymentBinder", "txid  " + txid);
                        Log.e("QGPaymentBinder", "appid  " + appId);
                        Log.e("QGPaymentBinder", "receipt  " + receipt);
                        Log.e("QGPaymentBinder", "orderNo  " + orderNo);
                    }
                    HashMap<String, Object> param = new HashMap<String, Object >();
                    param.put("txid", txid);
                    // The receipt is sent under the key "signdata".
                    param.put("signdata", receipt);
                    param.put("appid", appId);
                    param.put("orderNo", orderNo);
                    JSONObject data = ServerApi.verifyOnestore(HttpRequestUtils.buildParams(service, param));
                    if (data.has("result") && data.getBoolean("result")) {
                        service.sendSuccessBroadcast("com.torrora.android.sdk.VERIFY_ONESTORE", data.toString());
                    } else {
                        broadcastError("com.torrora.android.sdk.VERIFY_ONESTORE", data);
                    }
                } catch (Exception e) {

                    broadcastError("com.torrora.android.sdk.VERIFY_ONESTORE", null);
                }
            }
        };
        service.runAsync(r);
    }


    /**
     * Reduces a failure to one message for sendErrorBroadcast: error.message when present and
     * non-empty, otherwise the string behind ResourceIds.defaultErrorMessage.
     */
    private void broadcastError(String action, JSONObject data) {
        Log.d("QGPaymentBinder", "broadcastErrorMessage");

        String errorMessage = null;
        if (data != null && data.has("error")) {
            try {
                JSONObject errorData = data.getJSONObject("error");
                errorMessage = errorData.getString("message");
                // The id is read only for logging, yet getString throws when "id" is missing, so a
                // response with a message but no id still ends with the default message from the
                // catch.
                String errorId = errorData.getString("id");
                Log.d("QGPaymentBinder", "errorData message" + errorMessage);
                Log.d("QGPaymentBinder", "errorData id" + errorId);
            } catch (JSONException e) {

                errorMessage = service.getString(ResourceIds.defaultErrorMessage);
            }
        }
        // Covers data being null (no session or an exception), a response with no "error", and an
        // empty message; e.g. {"result":false,"error":{"id":"7","message":""}} arrives here with
        // "" and is replaced by the default.
        if (TextUtils.isEmpty(errorMessage)) {

            errorMessage = service.getString(ResourceIds.defaultErrorMessage);
        }

        service.sendErrorBroadcast(action, errorMessage);
    }
}
