/*
 * Defines the default bridge between the Java side and Unity. Most operations are empty hooks for
 * a subclass to override, while a few send fixed messages to the Unity object SDK_Object through
 * UnitySendMessage. Init must run first so that _activity holds UnityPlayer's current activity.
 * Two nested enums map integer codes to event kinds and role-info kinds.
 */
package com.daltavik.tw.gp.sdk;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;

public class CommonSDKManager {
    /**
     * Channel label returned by GetChannelLabel; it stays empty unless a subclass sets it.
     */
    protected String _platformType = "";
    protected final String UNITY_OBJECT = "SDK_Object";
    protected final String TAG = "Bleach";
    protected final int GAME_RATE = 10;

    protected String _notifyUrl = "";

    /**
     * Null until Init runs.
     */
    public Activity _activity;

    public void Init() {
        _activity = UnityPlayer.currentActivity;
    }

    public void Login(String params) {
    }

    public void Pay(int total, int productId, int cnt, String json, String notifyurl) {
    }

    public void Logout() {
    }

    public void OnLogout() {
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, "OnLogout", "");
    }

    public void ShowCenter() {
    }

    /**
     * Skips any SDK login and goes straight to OnLoginSuccess, which does nothing here unless a
     * subclass overrides it.
     */
    public void LoginRapidly() {
        OnLoginSuccess();
    }

    public void SendRoleInfo(String roleInfo) throws JSONException{
    }

    public void SendStatisticsEvent(int eventType) {

    }

    enum StatisticsEventType {
        None(0),
        PaySuccess(1),
        GameLoaded(2),
        LoginSuccess(3);

        private int value = 0;

        private StatisticsEventType(int value) {
            this.value = value;
        }

        /**
         * Maps a code back to its constant; for example, 2 gives GameLoaded. Any code outside 0 to
         * 3 returns null, so callers must check the result.
         */
        public static StatisticsEventType valueOf(int value) {
            switch (value) {
                case 0:
                    return None;
                case 1:
                    return PaySuccess;
                case 2:
                    return GameLoaded;
                case 3:
                    return LoginSuccess;
                default:
                    return null;
            }
        }

        public int value() {
            return this.value;
        }

        public String ToString() {
            return String.valueOf(value);
        }
    }


    /**
     * The values are powers of two (1, 2, 4, 8), but valueOf matches only single values, so a
     * combined code such as 3 returns null.
     */
    enum RoleInfoType {
        None(0),
        Login(1),
        CreatePlayer(2),
        LevelUp(4),
        QuitGame(8);

        private int value = 0;

        private RoleInfoType(int value) {
            this.value = value;
        }

        public static RoleInfoType valueOf(int value) {
            switch (value) {
                case 0:
                    return None;
                case 1:
                    return Login;
                case 2:
                    return CreatePlayer;
                case 4:
                    return LevelUp;
                case 8:
                    return QuitGame;
                default:
                    return null;
            }
        }

        public int value() {
            return this.value;
        }

        public String ToString() {
            return String.valueOf(value);
        }
    }

    public void OnLoginSuccess() {
    }

    public void OnLoginFailed() {
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, "OnLoginFailed", "");
    }

    public void OnPaySuccess() {
    }

    public void OnPayFailed() {
    }

    public void Share(String title, String description, String url) {
    }

    public void OnApplicationPause(boolean pause) {
    }

    public void QuitGame() {
        // Reports to Unity with the OnNo3rdExiterProvide message and does not quit by itself.
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, "OnNo3rdExiterProvide", "");
    }

    public void OnQuitGame() {
        // Resources are released before Unity is told the game is quitting.
        ReleaseResource();
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, "OnQuitGame", "");
    }

    public String GetChannelLabel() {
        return _platformType;
    }

    public void ReleaseResource() {
    }

}
