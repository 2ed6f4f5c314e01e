/*
 * Singleton that posts SDK requests to a list of access hosts and asks a separate server for
 * backup domains. postRequest starts at the remembered host index, retries, then rotates through
 * the list, and stores the index of the host that answered so later calls start there. Both
 * request methods replace a null HTTP result with an error object whose result is false.
 */
package com.torrora.android.sdk.net;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.util.Map;

import org.json.JSONObject;

public class ConnectManager {

    public static String[] ACCESS_URLS = {"https://sdk.gamehost.example/"};

    /** The server that lists the backup domains; runs point it at a server on this machine. */
    public static String BACKUP_DOMAIN_URL = "http://203.0.113.10:89/";

    private ConnectManager() {
    }

    public static ConnectManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Index into ACCESS_URLS of the host that last answered, shared by every postRequest call.
     */
    private int currentIndex = 0;

    public JSONObject fetchBackupDomain() {
        Log.d("QGConnectManager", "开始获取备用域名地址...");
        String base64Str = Base64.encodeToString("http://sdk.gamehost.example".getBytes(), Base64.NO_WRAP);
        Log.d("QGConnectManager", "Base64---->" + base64Str);
        // Uri.encode escapes the +, / and = that Base64 output may hold, so the host value
        // survives the query string.
        String finalUrl = BACKUP_DOMAIN_URL + "api/serverlist?host=" + Uri.encode(base64Str);
        Log.d("QGConnectManager", "final url = " + finalUrl);
        JSONObject result = HttpClient.get(finalUrl);
        if (result == null) {
            Log.d("QGConnectManager", "result is null!");
            try {
                result = new JSONObject();
                result.put("result", false);
                result.put("error", "Connection failed, please check your network.");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public JSONObject postRequest(String requestUrl, Map<String, String> parameters) {
        for (int k = 0; k < ACCESS_URLS.length; k++) {
            Log.d("Overseas", "ACCESS_URLS = " + ACCESS_URLS[k]);
        }
        JSONObject result = null;
        int currentPosition = currentIndex;
        int currentRetryCount = 0;
        // Retry each host a few times, then rotate through the list until back at the start
        do {
            // Worked case with two hosts and index 0: host 0 is posted at counts 1 and 2, count 3
            // moves to host 1 and resets to 0, host 1 is posted at counts 0, 1 and 2, then
            // wrapping back to index 0 breaks with result still null.
            if (++currentRetryCount > 2) {
                currentPosition++;
                currentRetryCount = 0;
                if (currentPosition >= ACCESS_URLS.length) {
                    currentPosition = 0;
                }
                if (currentPosition == this.currentIndex) {
                    break;
                }
            }
            // Guards an index left past the end if ACCESS_URLS was reassigned to a shorter array
            // after currentIndex was stored.
            if (currentPosition >= ACCESS_URLS.length) {
                currentPosition = 0;
            }
            String finalUrl = String.format("%s%s", ACCESS_URLS[currentPosition], requestUrl);
            Log.d("QGConnectManager", "post request===" + finalUrl);
            result = HttpClient.post(finalUrl, parameters);
        } while (result == null);
        // Null here only after the break, when every host failed.
        if (result != null) {
            if (currentPosition != this.currentIndex) {
                this.currentIndex = currentPosition;
            }
        } else {
            try {
                result = new JSONObject();
                result.put("result", false);
                result.put("error", "Connection failed, please check your network.");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private static class InstanceHolder {
        private static ConnectManager INSTANCE = new ConnectManager();
    }
}
