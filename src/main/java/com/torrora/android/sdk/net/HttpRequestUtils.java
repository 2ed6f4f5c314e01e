/*
 * Turns caller parameters into an encrypted request body by adding the push token, device fields
 * and locale, encrypting the JSON of the whole map and signing the same map. It returns only data
 * and sign, and any exception is logged and yields null, so callers must handle a null map.
 */
package com.torrora.android.sdk.net;

import android.content.Context;
import android.util.Log;

import com.torrora.android.sdk.gcm.TokenRefreshService;
import com.torrora.android.sdk.utils.CryptoUtils;
import com.torrora.android.sdk.utils.DeviceInfo;
import com.torrora.android.sdk.utils.log.QGLog;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class HttpRequestUtils {

    public static Map<String, String> buildParams(Context context, HashMap<String, Object> params) {
        Map<String, String> finalParams = null;
        JSONObject jsonParams = new JSONObject();
        DeviceInfo deviceInfo = DeviceInfo.from(context);
        try {
            // Replacing a null map means the fields below are still added.
            if (params == null) {
                params = new HashMap<>();
            }

                Log.d("QGHttpRequestUtils", "TokenRefreshService.refreshedToken:" + TokenRefreshService.token);
                params.put("pushToken", TokenRefreshService.token);
            params.put("sdkVersion", deviceInfo.getSdkVersion());
            params.put("gameVersion", deviceInfo.getGameVersion());
            params.put("deviceId", deviceInfo.getDeviceId());
            params.put("platform", deviceInfo.getPlatform());
            params.put("productCode", deviceInfo.getProductCode());
            params.put("channelCode", deviceInfo.getChannelCode());
            // A caller-supplied authToken is kept, while every other field set here overwrites a
            // caller value with the same key.
            if (!params.containsKey("authToken")) {
                params.put("authToken", deviceInfo.getAuthToken());
            }

            params.put("clientLang", Locale.getDefault().getLanguage());
            params.put("suggestCurrency", "");
            params.put("time", deviceInfo.getTime());

            if (params != null && params.size() != 0) {
                for (String key : params.keySet()) {
                    jsonParams.put(key, params.get(key));
                }
            }
            // Data and sign are both computed from the same final map, so they describe the same
            // fields.
            String data = CryptoUtils.encrypt(jsonParams.toString(), "REPLACE_WITH_KEY");
            String sign = CryptoUtils.sign(params);
            finalParams = new HashMap<>();
            finalParams.put("data", data);
            finalParams.put("sign", sign);
        } catch (Exception e) {
            Log.e("QGHttpRequestUtils", e.getMessage());
            QGLog.LogException(e);
        }
        // Null when any step above threw, otherwise a map with exactly the keys data and sign.
        return finalParams;
    }
}
