package com.torrora.android.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.torrora.android.sdk.model.UserSession;
import com.torrora.android.sdk.service.SessionManager;

import java.util.UUID;

/**
 * The device and app fields that go with every request to the SDK server.
 */
public class DeviceInfo {
    /** The product code that QuickGameManager.init was given. */
    public static String productCode = "";

    private final Context context;

    private DeviceInfo(Context context) {
        this.context = context;
    }

    public static DeviceInfo from(Context context) {
        // Keeps the application context, so a DeviceInfo made from an activity does not keep that
        // activity alive.
        return new DeviceInfo(context.getApplicationContext());
    }

    public String getSdkVersion() {
        return "1.0.0";
    }

    public String getGameVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package gives an empty version instead of an exception.
            return "";
        }
    }

    /**
     * Made once and kept in the app's preferences, so the device keeps its account.
     */
    public String getDeviceId() {
        SharedPreferences preferences = context.getSharedPreferences("qg_device", Context.MODE_PRIVATE);
        String deviceId = preferences.getString("deviceId", null);
        // The id lasts until the app's data is cleared or the app is reinstalled; after that a new
        // one is made.
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString("deviceId", deviceId).apply();
        }
        return deviceId;
    }

    public String getPlatform() {
        return "android";
    }

    public String getProductCode() {
        return productCode;
    }

    public String getChannelCode() {
        return "googleplay";
    }

    public String getAuthToken() {
        UserSession session = SessionManager.getInstance().getUserSession();
        // Empty while logged out, so a request made before login carries an empty token.
        return session == null ? "" : session.getUserData().getToken();
    }

    /** Seconds since the epoch. */
    public String getTime() {
        // For example, 1700000000123 ms gives "1700000000", because the division drops the
        // milliseconds.
        return String.valueOf(System.currentTimeMillis() / 1000);
    }
}
