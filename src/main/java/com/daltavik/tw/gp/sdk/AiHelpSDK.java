/*
 * Wraps the ELvaChatServiceSdk support chat: the constructor initializes it with the activity from
 * SDKBase, and the other methods pass player details and a push token to it.
 */
package com.daltavik.tw.gp.sdk;

import android.app.Activity;
import android.util.Log;

import com.ljoy.chatbot.sdk.ELvaChatServiceSdk;

import java.util.HashMap;

public class AiHelpSDK  extends SDKBase {

    public AiHelpSDK(Activity activity){
        super(activity);
        // An exception from init is only logged, so the object is still constructed.
        try {
            ELvaChatServiceSdk.init(_activity,"YOUR_AIHELP_APP_KEY","YOUR_AIHELP_DOMAIN","YOUR_AIHELP_APP_ID");
        } catch (Exception e){
            Log.e(TAG, "invalid init params : ", e);
        }
    }

    public void ShowElva(String serverId, String playerName, String playerId, String playerLevel, String vipLevel) {
        ELvaChatServiceSdk.setUserName(playerName);
        HashMap<String , Object> customInfo = new HashMap<>();
        customInfo.put("serverId", serverId);
        customInfo.put("playerName", playerName);
        customInfo.put("playerId", playerId);
        customInfo.put("playerLevel", playerLevel);
        customInfo.put("vipLevel", vipLevel);
        // The player fields are nested under the key customInfo in the config map given to
        // showConversation.
        HashMap<String , Object> customConfig = new HashMap<>();
        customConfig.put("customInfo", customInfo);
        ELvaChatServiceSdk.showConversation(playerId,  serverId, customConfig);
    }

    public void SetFirebaseToken(String firebaseToken){
        // Null or empty tokens are ignored.
        if(firebaseToken != null && firebaseToken.length() > 0)
            ELvaChatServiceSdk.registerDeviceToken(firebaseToken);
    }

}
