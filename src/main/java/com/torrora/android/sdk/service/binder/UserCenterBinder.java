/*
 * Handles account operations for the logged-in user: refreshing user info, binding and unbinding
 * third-party logins, changing the password and fetching a cdkey. Every operation reads the uid
 * from SessionManager's current session, sends a parameter map through
 * HttpRequestUtils.buildParams and a ServerApi call inside a Runnable run by service.runAsync, and
 * reports back only through broadcasts. getUserInfo and getCdkey check the session in the caller
 * before scheduling; the others check inside the task. Broadcast shapes differ: some send a result
 * flag with JSON text, modifyPassword sends a status, and errors built by broadcastError carry
 * only a message. getUserInfo is the only operation that changes shared state, by storing the
 * returned profile in SessionManager.
 */
package com.torrora.android.sdk.service.binder;

import android.os.Binder;
import android.text.TextUtils;
import android.util.Log;

import com.torrora.android.sdk.bean.QGUserData;
import com.torrora.android.sdk.model.UserSession;
import com.torrora.android.sdk.net.HttpRequestUtils;
import com.torrora.android.sdk.net.ServerApi;
import com.torrora.android.sdk.service.QuickGameSdkService;
import com.torrora.android.sdk.service.SessionManager;
import com.torrora.android.sdk.utils.CryptoUtils;
import com.torrora.android.sdk.resource.ResourceIds;
import com.torrora.android.sdk.utils.log.QGLog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCenterBinder extends Binder {

    /**
     * Owning service, used to run tasks, build parameters, load the default error string and send
     * broadcasts.
     */
    private QuickGameSdkService service;

    public UserCenterBinder(QuickGameSdkService service) {
        this.service = service;
    }

    /**
     * Fetches the profile and stores it via SessionManager.updateUserInfo; the GET_USERINFO
     * broadcast carries no payload, so receivers read the refreshed data from the session.
     */
    public void getUserInfo() {
        UserSession userSession = SessionManager.getInstance().getUserSession();
        // Checked before the task is scheduled, so with no session the error broadcast is sent
        // from within this call.
        if (userSession == null || userSession.getUserData() == null) {
            broadcastError("com.torrora.android.sdk.GET_USERINFO_ERROR", null);
            return;
        }
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, Object> param = new HashMap<String, Object>();
                    // The session is looked up again when the task runs; if it was cleared
                    // meanwhile this line throws and the catch sends GET_USERINFO_ERROR.
                    param.put("uid", SessionManager.getInstance().getUserSession().getUserData().getUid());
                    JSONObject data = ServerApi.getUserInfo(HttpRequestUtils.buildParams(service, param));
                    Log.d("QGUserCenterBinder", "userInfoResult======" + data.toString());
                    if (data.getBoolean("result")) {

                        JSONObject userInfo = data.getJSONObject("data");
                        // A false return from updateUserInfo is logged as a parse error and
                        // reported with the default message, since there is no server error text
                        // to pass on.
                        if (SessionManager.getInstance().updateUserInfo(userInfo)) {
                            service.sendResultBroadcast("com.torrora.android.sdk.GET_USERINFO", true, null);
                        } else {
                            QGLog.e("QGUserCenterBinder", "Parse User Info Error");
                            broadcastError("com.torrora.android.sdk.GET_USERINFO_ERROR", null);
                        }
                    } else {
                        // Passes the response so the server's error.message is used when present.
                        broadcastError("com.torrora.android.sdk.GET_USERINFO_ERROR", data);
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                    broadcastError("com.torrora.android.sdk.GET_USERINFO_ERROR", null);
                }
            }
        };
        service.runAsync(r);
    }

    /**
     * Links an external account to the logged-in uid. Every outcome is a THIRD_LOGIN_BIND result
     * broadcast: the server's "data" object on success, its "error" object on failure, or
     * {"id":0,"message":""} when there is no session or an exception occurs.
     */
    public void bindThirdLogin(final String userOpenId, final String otherAccountName, final String openType,
                               final String accessToken, final String appToken
    ) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Session and user data are checked separately but both give the same id-0 failure
                // payload.
                if (SessionManager.getInstance().getUserSession() == null) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("id", 0);
                        jsonObject.put("message", "");
                        service.sendResultBroadcast("com.torrora.android.sdk.THIRD_LOGIN_BIND", false, jsonObject.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }
                UserSession userSession = SessionManager.getInstance().getUserSession();
                if (userSession.getUserData() == null) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("id", 0);
                        jsonObject.put("message", "");
                        service.sendResultBroadcast("com.torrora.android.sdk.THIRD_LOGIN_BIND", false, jsonObject.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }

                try {
                    HashMap<String, Object> param = new HashMap<String, Object>();
                    param.put("uid", userSession.getUserData().getUid());
                    param.put("userOpenId", userOpenId);
                    param.put("otherAccountName", otherAccountName);
                    param.put("openType", openType);
                    // accessToken goes under the key "access_token" while the other keys are
                    // camelCase; buildParams receives the keys exactly as written.
                    param.put("access_token", accessToken);
                    param.put("appToken", appToken);
                    JSONObject data = ServerApi.bindThirdLogin(HttpRequestUtils.buildParams(service, param));
                    // getBoolean throws when "result" is missing, which lands in the catch and
                    // sends the id-0 payload.
                    boolean isSuccess = data.getBoolean("result");
                    Log.d("QGUserCenterBinder", data.toString());
                    if (isSuccess) {
                        // Here "data" must be a JSON object, unlike the Facebook calls that expect
                        // an array; another shape throws and ends in the id-0 payload.
                        service.sendResultBroadcast("com.torrora.android.sdk.THIRD_LOGIN_BIND", isSuccess, data.getJSONObject("data").toString());
                    } else {
                        service.sendResultBroadcast("com.torrora.android.sdk.THIRD_LOGIN_BIND", isSuccess, data.getJSONObject("error").toString());
                    }

                } catch (Exception e) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("id", 0);
                        jsonObject.put("message", "");
                        service.sendResultBroadcast("com.torrora.android.sdk.THIRD_LOGIN_BIND", false, jsonObject.toString());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        };
        service.runAsync(r);
    }

    /**
     * Removes the link for userOpenId and openType from the logged-in uid, reporting under
     * THIRD_LOGIN_UNBIND with the same payload rules as bindThirdLogin.
     */
    public void unbindThirdLogin(final String userOpenId, final String openType) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Log.d("QGUserCenterBinder", "unBindThirdLogin");
                if (SessionManager.getInstance().getUserSession() == null) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("id", 0);
                        jsonObject.put("message", "");
                        service.sendResultBroadcast("com.torrora.android.sdk.THIRD_LOGIN_UNBIND", false, jsonObject.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                } else if (SessionManager.getInstance().getUserSession().getUserData() == null) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("id", 0);
                        jsonObject.put("message", "");
                        service.sendResultBroadcast("com.torrora.android.sdk.THIRD_LOGIN_UNBIND", false, jsonObject.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }
                // User data is read once here and reused for the request, so the uid sent is the
                // one just checked.
                QGUserData userData = SessionManager.getInstance().getUserSession().getUserData();
                try {
                    HashMap<String, Object> param = new HashMap<String, Object>();
                    param.put("uid", userData.getUid());
                    param.put("userOpenId", userOpenId);
                    param.put("openType", openType);
                    JSONObject data = ServerApi.unbindThirdLogin(HttpRequestUtils.buildParams(service, param));
                    boolean isSuccess = data.getBoolean("result");
                    if (isSuccess) {
                        service.sendResultBroadcast("com.torrora.android.sdk.THIRD_LOGIN_UNBIND", isSuccess, data.getJSONObject("data").toString());
                    } else {
                        service.sendResultBroadcast("com.torrora.android.sdk.THIRD_LOGIN_UNBIND", isSuccess, data.getJSONObject("error").toString());
                    }

                } catch (Exception e) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("id", 0);
                        jsonObject.put("message", "");
                        service.sendResultBroadcast("com.torrora.android.sdk.THIRD_LOGIN_UNBIND", false, jsonObject.toString());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        };
        service.runAsync(r);
    }

    /**
     * Changes the password of the logged-in user; success is a MODIYF_PASSWORD status broadcast
     * with true, failure an error broadcast whose message comes from broadcastError.
     */
    public void modifyPassword(final String oldPassword, final String newPassword) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (SessionManager.getInstance().getUserSession() == null) {
                    broadcastError("com.torrora.android.sdk.MODIYF_PASSWORD", null);
                    return;
                }
                QGUserData userData = SessionManager.getInstance().getUserSession().getUserData();
                if (userData == null) {
                    broadcastError("com.torrora.android.sdk.MODIYF_PASSWORD", null);
                    return;
                }

                try {
                    HashMap<String, Object> param = new HashMap<String, Object>();
                    param.put("uid", userData.getUid());
                    // Both passwords go through CryptoUtils.encode before entering the map; the
                    // raw strings are never added to it.
                    param.put("oldPassword", CryptoUtils.encode(oldPassword));
                    param.put("newPassword", CryptoUtils.encode(newPassword));
                    JSONObject data = ServerApi.modifyPassword(HttpRequestUtils.buildParams(service, param));
                    // A missing or non-boolean "result" throws, and the catch sends the default
                    // message.
                    boolean result = data.getBoolean("result");
                    if (result) {
                        service.sendStatusBroadcast("com.torrora.android.sdk.MODIYF_PASSWORD", true);
                    } else {
                        broadcastError("com.torrora.android.sdk.MODIYF_PASSWORD", data);
                    }
                } catch (Exception e) {

                    broadcastError("com.torrora.android.sdk.MODIYF_PASSWORD", null);
                }
            }
        };
        service.runAsync(r);
    }

    /**
     * Requests a cdkey for the logged-in user; success arrives as GET_CDKEY_SUCCESS with the
     * "data" object's JSON, failure as GET_CDKEY_FAIL.
     */
    public void getCdkey() {
        final UserSession userSession = SessionManager.getInstance().getUserSession();
        // As in getUserInfo, this check runs before scheduling, so the error broadcast is sent
        // from within this call.
        if (userSession == null || userSession.getUserData() == null) {

            broadcastError("com.torrora.android.sdk.GET_CDKEY_FAIL", null);
            return;
        }
        Runnable r = new Runnable() {

            @Override
            public void run() {
                try {

                    HashMap<String, Object> param = new HashMap<String, Object>();
                    // The uid comes from a fresh SessionManager lookup when the task runs, so a
                    // session cleared after the check above throws here and is reported by the
                    // catch.
                    param.put("uid", SessionManager.getInstance().getUserSession().getUserData().getUid());
                    JSONObject data = ServerApi.getCdkey(HttpRequestUtils.buildParams(service, param));
                    Log.d("QGUserCenterBinder", "cdkeyResult=" + data.toString());
                    boolean result = data.getBoolean("result");
                    if (result) {
                        service.sendResultBroadcast("com.torrora.android.sdk.GET_CDKEY_SUCCESS", result, data.getJSONObject("data").toString());
                    } else {
                        // A server-side failure goes out through sendResultBroadcast with the
                        // error object, while the catch uses sendErrorBroadcast with a message, so
                        // GET_CDKEY_FAIL receivers can get either form.
                        service.sendResultBroadcast("com.torrora.android.sdk.GET_CDKEY_FAIL", result, data.getJSONObject("error").toString());
                    }

                } catch (Exception e) {

                    e.printStackTrace();
                    broadcastError("com.torrora.android.sdk.GET_CDKEY_FAIL", null);
                }
            }
        };
        service.runAsync(r);
    }

    /**
     * Same reduction as in PaymentBinder: error.message if present and non-empty, otherwise the
     * default resource string; the error id is not read here, so a missing id does not affect the
     * message.
     */
    private void broadcastError(String action, JSONObject data) {
        String errorMessage = null;
        if (data != null && data.has("error")) {
            try {
                JSONObject errorData = data.getJSONObject("error");
                errorMessage = errorData.getString("message");
            } catch (JSONException e) {

                errorMessage = service.getString(ResourceIds.defaultErrorMessage);
            }
        }
        // Reached with null or empty text when data is null, lacks "error", or carries an empty
        // message; e.g. {"result":false} yields the default message.
        if (TextUtils.isEmpty(errorMessage)) {

            errorMessage = service.getString(ResourceIds.defaultErrorMessage);
        }

        service.sendErrorBroadcast(action, errorMessage);
    }
}
