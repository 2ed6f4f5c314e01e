/*
 * Sends Facebook-related events (fbActInit, like, invite, share and user claim) to the server and
 * reports each outcome as a result broadcast from the owning service. Every public method follows
 * one pattern: capture its arguments in a Runnable, hand it to service.runAsync, and inside it
 * build a parameter map with the current session's uid, pass the map through
 * HttpRequestUtils.buildParams and the matching ServerApi call, then broadcast. Each method uses
 * one action string for success and failure, so receivers tell them apart by the boolean flag. Any
 * exception inside the task ends in a broadcast whose payload has id 0 and an empty message. No
 * state is kept beyond the service reference.
 */
package com.torrora.android.sdk.service.binder;

import android.os.Binder;

import com.torrora.android.sdk.net.HttpRequestUtils;
import com.torrora.android.sdk.net.ServerApi;
import com.torrora.android.sdk.service.QuickGameSdkService;
import com.torrora.android.sdk.service.SessionManager;
import com.torrora.android.sdk.utils.log.QGLog;

import java.util.HashMap;

import org.json.JSONObject;

public class FacebookShareBinder extends Binder {

    /**
     * Log tag passed to QGLog when the success flag of each server call is logged.
     */
    private static final String TAG = "qg.facebookshare.binder";

    /**
     * Owning service, set once in the constructor; it supplies runAsync, the context for
     * buildParams and the broadcast sender.
     */
    private QuickGameSdkService service;

    public FacebookShareBinder(QuickGameSdkService service) {
        this.service = service;
    }

    /**
     * Returns at once; the outcome only arrives later as a FB_ACT_INIT broadcast carrying the
     * server's data array or error object.
     */
    public void initFbAct(final String serverInfo, final String roleInfo) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, Object> param = new HashMap<String, Object>();
                    param.put("serverInfo", serverInfo);
                    param.put("roleInfo", roleInfo);
                    // The session is read when the task runs, not when initFbAct is called; a
                    // missing session or user data throws here and falls into the catch below, so
                    // the caller gets the id-0 failure broadcast instead of a crash.
                    param.put("uid", SessionManager.getInstance().getUserSession().getUserData().getUid());
                    JSONObject data = ServerApi.fbActInit(HttpRequestUtils.buildParams(service, param));
                    // getBoolean throws if "result" is absent or not a boolean, which also routes
                    // to the catch.
                    boolean isSuccess = data.getBoolean("result");
                    QGLog.d(TAG, "QGHttpHelper.fbActInit isSuccess = " + isSuccess);
                    if (isSuccess) {
                        // On success the payload must be a JSON array under "data"; if the server
                        // sends an object or nothing there, getJSONArray throws and the caller
                        // receives the id-0 failure instead of a success.
                        service.sendResultBroadcast("com.torrora.android.sdk.FB_ACT_INIT", true, data.getJSONArray("data").toString());
                    } else {
                        // The "error" object is forwarded as JSON text, so receivers parse it
                        // themselves.
                        service.sendResultBroadcast("com.torrora.android.sdk.FB_ACT_INIT", false, data.getJSONObject("error").toString());
                    }
                } catch (Exception e) {
                    // Built to match the server's error object shape, e.g. {"id":0,"message":""},
                    // so receivers can parse every failure payload the same way.
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("id", 0);
                        jsonObject.put("message", "");
                        service.sendResultBroadcast("com.torrora.android.sdk.FB_ACT_INIT", false, jsonObject.toString());
                    } catch (Exception ex) {
                        // Only reached if building or sending this payload itself fails; the error
                        // is printed and no broadcast goes out.
                        ex.printStackTrace();
                    }
                }
            }
        };
        // The network call and all parsing happen inside the Runnable; this method only hands it
        // to the service.
        service.runAsync(r);
    }

    /**
     * Reports a like on fburl with the given edgeType, both passed on unchanged; the outcome
     * arrives as FB_LIKE_EVENT with the same data-array or error-object contract as initFbAct.
     */
    public void fbLikeEvent(final String serverInfo, final String roleInfo, final String edgeType, final String fburl) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, Object> param = new HashMap<String, Object>();
                    // Same session lookup as in initFbAct: no session or user data throws and ends
                    // in the id-0 failure broadcast.
                    param.put("uid", SessionManager.getInstance().getUserSession().getUserData().getUid());
                    param.put("serverInfo", serverInfo);
                    param.put("roleInfo", roleInfo);
                    param.put("edgeType", edgeType);
                    param.put("fburl", fburl);
                    JSONObject data = ServerApi.fbLikeEvent(HttpRequestUtils.buildParams(service, param));
                    boolean isSuccess = data.getBoolean("result");
                    QGLog.d(TAG, "QGHttpHelper.fbLikeEvent isSuccess = " + isSuccess);
                    if (isSuccess) {
                        service.sendResultBroadcast("com.torrora.android.sdk.FB_LIKE_EVENT", true, data.getJSONArray("data").toString());
                    } else {
                        service.sendResultBroadcast("com.torrora.android.sdk.FB_LIKE_EVENT", false, data.getJSONObject("error").toString());
                    }

                } catch (Exception e) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("id", 0);
                        jsonObject.put("message", "");
                        service.sendResultBroadcast("com.torrora.android.sdk.FB_LIKE_EVENT", false, jsonObject.toString());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        };
        service.runAsync(r);
    }

    /**
     * Reports invites; totalUser is passed as a String with no conversion or validation here, and
     * the outcome arrives as FB_INVITE_EVENT.
     */
    public void fbInviteEvent(final String serverInfo, final String roleInfo, final String totalUser) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, Object> param = new HashMap<String, Object>();
                    param.put("uid", SessionManager.getInstance().getUserSession().getUserData().getUid());
                    param.put("serverInfo", serverInfo);
                    param.put("roleInfo", roleInfo);
                    param.put("totalUser", totalUser);
                    JSONObject data = ServerApi.fbInviteEvent(HttpRequestUtils.buildParams(service, param));
                    boolean isSuccess = data.getBoolean("result");
                    QGLog.d(TAG, "QGHttpHelper.fbInviteEvent isSuccess = " + isSuccess);
                    if (isSuccess) {
                        service.sendResultBroadcast("com.torrora.android.sdk.FB_INVITE_EVENT", true, data.getJSONArray("data").toString());
                    } else {
                        service.sendResultBroadcast("com.torrora.android.sdk.FB_INVITE_EVENT", false, data.getJSONObject("error").toString());
                    }

                } catch (Exception e) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("id", 0);
                        jsonObject.put("message", "");
                        service.sendResultBroadcast("com.torrora.android.sdk.FB_INVITE_EVENT", false, jsonObject.toString());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        };
        service.runAsync(r);
    }

    /**
     * Reports a share of fburl together with shareStatus; the outcome arrives as FB_SHARE_EVENT.
     */
    public void fbShareEvent(final String serverInfo, final String roleInfo, final String fburl, final String shareStatus) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, Object> param = new HashMap<String, Object>();
                    param.put("uid", SessionManager.getInstance().getUserSession().getUserData().getUid());
                    param.put("serverInfo", serverInfo);
                    param.put("roleInfo", roleInfo);
                    param.put("fburl", fburl);
                    param.put("shareStatus", shareStatus);
                    JSONObject data = ServerApi.fbShareEvent(HttpRequestUtils.buildParams(service, param));
                    boolean isSuccess = data.getBoolean("result");
                    QGLog.d(TAG, "QGHttpHelper.fbShareEvent isSuccess = " + isSuccess);
                    if (isSuccess) {
                        service.sendResultBroadcast("com.torrora.android.sdk.FB_SHARE_EVENT", true, data.getJSONArray("data").toString());
                    } else {
                        service.sendResultBroadcast("com.torrora.android.sdk.FB_SHARE_EVENT", false, data.getJSONObject("error").toString());
                    }
                } catch (Exception e) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("id", 0);
                        jsonObject.put("message", "");
                        service.sendResultBroadcast("com.torrora.android.sdk.FB_SHARE_EVENT", false, jsonObject.toString());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        };
        service.runAsync(r);
    }

    /**
     * Reports a claim for actId with claimStatus under FB_USER_CLAIM_EVENT; as in the other four
     * methods, a successful response without an array under "data" is broadcast as a failure.
     */
    public void fbUserClaimEvent(final String serverInfo, final String roleInfo, final String actId, final String claimStatus) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, Object> param = new HashMap<String, Object>();
                    param.put("uid", SessionManager.getInstance().getUserSession().getUserData().getUid());
                    param.put("serverInfo", serverInfo);
                    param.put("roleInfo", roleInfo);
                    param.put("actId", actId);
                    param.put("claimStatus", claimStatus);
                    JSONObject data = ServerApi.fbUserClaimEvent(HttpRequestUtils.buildParams(service, param));
                    boolean isSuccess = data.getBoolean("result");
                    QGLog.d(TAG, "QGHttpHelper.fbUserClaimEvent isSuccess = " + isSuccess);
                    if (isSuccess) {
                        service.sendResultBroadcast("com.torrora.android.sdk.FB_USER_CLAIM_EVENT", true, data.getJSONArray("data").toString());
                    } else {
                        service.sendResultBroadcast("com.torrora.android.sdk.FB_USER_CLAIM_EVENT", false, data.getJSONObject("error").toString());
                    }
                } catch (Exception e) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("id", 0);
                        jsonObject.put("message", "");
                        service.sendResultBroadcast("com.torrora.android.sdk.FB_USER_CLAIM_EVENT", false, jsonObject.toString());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        };
        service.runAsync(r);
    }

}
