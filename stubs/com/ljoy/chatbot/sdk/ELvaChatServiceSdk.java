/*
 * Stores each passed value in a public static field and logs it; init ignores its activity and
 * appKey arguments.
 */
package com.ljoy.chatbot.sdk;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;

/**
 * Stand-in for the AIHelp customer-chat SDK, which no registry serves: it keeps and logs what the
 * game hands it, and opens no chat.
 */
public class ELvaChatServiceSdk {
    public static String appId;
    public static String userName;
    public static String userId;
    public static String serverId;
    public static HashMap<String, Object> config;
    public static String deviceToken;

    public static void init(Activity activity, String appKey, String domain, String appId) {
        ELvaChatServiceSdk.appId = appId;
        Log.i("ELvaChatServiceSdk", "init " + appId + " at " + domain);
    }

    public static void setUserName(String userName) {
        ELvaChatServiceSdk.userName = userName;
    }

    public static void showConversation(String userId, String serverId, HashMap<String, Object> config) {
        ELvaChatServiceSdk.userId = userId;
        ELvaChatServiceSdk.serverId = serverId;
        ELvaChatServiceSdk.config = config;
        Log.i("ELvaChatServiceSdk", "conversation of " + userName + " (" + userId + ") on " + serverId + ": " + config);
    }

    public static void registerDeviceToken(String token) {
        deviceToken = token;
        Log.i("ELvaChatServiceSdk", "device token " + token);
    }
}
