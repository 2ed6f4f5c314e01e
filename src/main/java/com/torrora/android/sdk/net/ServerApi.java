/*
 * Gives each SDK server operation a fixed relative path and sends it through the shared
 * ConnectManager instance as a POST of the caller's string map, handing back the JSONObject that
 * call returns. Every public method is a one-line wrapper over the private post helper. The class
 * therefore holds no state, and how a request is sent or fails is decided in ConnectManager.
 */
package com.torrora.android.sdk.net;

import java.util.Map;

import org.json.JSONObject;

/**
 * The SDK server's paths. Each call posts the built parameters and returns the server's answer.
 */
public class ServerApi {

    public static JSONObject login(Map<String, String> params) {
        return post("api/login", params);
    }

    public static JSONObject reportRole(Map<String, String> params) {
        return post("api/role", params);
    }

    public static JSONObject orderPay(Map<String, String> params) {
        return post("api/order", params);
    }

    /**
     * Purchase checks go to a separate path for each store, and the caller picks the method that
     * matches where the purchase was made.
     */
    public static JSONObject verifyGooglePlay(Map<String, String> params) {
        return post("api/verify/googleplay", params);
    }

    public static JSONObject verifyOnestore(Map<String, String> params) {
        return post("api/verify/onestore", params);
    }

    public static JSONObject getUserInfo(Map<String, String> params) {
        return post("api/user/info", params);
    }

    public static JSONObject bindThirdLogin(Map<String, String> params) {
        return post("api/user/bind", params);
    }

    public static JSONObject unbindThirdLogin(Map<String, String> params) {
        return post("api/user/unbind", params);
    }

    public static JSONObject modifyPassword(Map<String, String> params) {
        return post("api/user/password", params);
    }

    public static JSONObject getCdkey(Map<String, String> params) {
        return post("api/user/cdkey", params);
    }

    /**
     * The Facebook activity calls share the api/fb/ prefix and differ only in the last path
     * segment.
     */
    public static JSONObject fbActInit(Map<String, String> params) {
        return post("api/fb/init", params);
    }

    public static JSONObject fbLikeEvent(Map<String, String> params) {
        return post("api/fb/like", params);
    }

    public static JSONObject fbInviteEvent(Map<String, String> params) {
        return post("api/fb/invite", params);
    }

    public static JSONObject fbShareEvent(Map<String, String> params) {
        return post("api/fb/share", params);
    }

    public static JSONObject fbUserClaimEvent(Map<String, String> params) {
        return post("api/fb/claim", params);
    }

    /**
     * Every request from this class passes through here. The path has no leading slash, and the
     * params map is passed by reference.
     */
    private static JSONObject post(String path, Map<String, String> params) {
        return ConnectManager.getInstance().postRequest(path, params);
    }
}
