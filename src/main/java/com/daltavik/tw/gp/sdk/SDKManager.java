/*
 * Serves as the single entry point that Unity calls, coordinating three wrappers: QuickSDK for
 * login, payment and role data, AiHelpSDK for support chat, and ObbDownloaderSDK. getInstance
 * lazily creates one shared instance. Init must be called before anything else, because it sets
 * the activity and builds every wrapper; until then the wrapper fields are null. JSON strings from
 * Unity are parsed here into QuickSDK beans. Login results come back from QuickSDK's callback into
 * SetUserInfo and OnLoginSuccess, which sends them to Unity.
 */
package com.daltavik.tw.gp.sdk;

import android.content.Intent;
import android.util.Log;

import com.torrora.android.sdk.bean.QGOrderInfo;
import com.torrora.android.sdk.bean.QGRoleInfo;
import com.daltavik.tw.gp.sdk.Downloader.ObbDownloaderSDK;
import com.tencent.bugly.crashreport.CrashReport;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKManager extends CommonSDKManager
{
    private static final String TAG = "Unity";
    /**
     * Created on the first getInstance call; QuickSDK's callbacks reach this object through it.
     */
    private static SDKManager _instance;

    private QuickSDK _quickSDK;
    private AiHelpSDK _aiHelpSDK;
    private ObbDownloaderSDK _obbDownloaderSDK;

    private String _idToken = "";
    private String _userName = "";
    private String _uid = "";

    public SDKManager() {
        _notifyUrl = "";
        // The channel label comes from PLATFORM_ALIAS, so GetChannelLabel returns its string.
        _platformType = PLATFORM_ALIAS.Quick_Sign.value;
    }

    public static SDKManager getInstance() {
        if (_instance == null) {
            _instance = new SDKManager();
        }
        return _instance;
    }

    @Override
    public void Init()
    {
        // super.Init sets _activity first, and the wrappers below receive that activity, so this
        // order matters.
        super.Init();

        CrashReport.initCrashReport(_activity, "YOUR_BUGLY_APP_ID", false);
        _obbDownloaderSDK = new ObbDownloaderSDK(_activity);
        _obbDownloaderSDK.checkXAPKZipFiles_Export();

        _aiHelpSDK = new AiHelpSDK(_activity);
        _quickSDK = new QuickSDK(_activity);
    }

    @Override
    public void Login(String loginWay){
        // The string SwitchAccount logs out instead of logging in. Any other value, including an
        // empty one, starts a normal login, and a null value throws.
        if (loginWay.equals("SwitchAccount")) {
            _quickSDK.Logout();
        } else {
            _quickSDK.Login();
        }
    }

    @Override
    public void Logout() {
        _quickSDK.Logout();
    }

    /**
     * This overloads rather than overrides the base Pay. Every listed key must be present in
     * customInfo, or getString throws JSONException to the caller. price must parse as a double
     * (for example, "4.99" becomes 4.99), or NumberFormatException is thrown. extrans goes into
     * the order unchanged as its extras.
     */
    public void Pay(String customInfo, String extrans) throws JSONException {
        JSONObject jsonObject = new JSONObject(customInfo);
        String productName = jsonObject.getString("productName");
        String orderId = jsonObject.getString("orderId");
        String price = jsonObject.getString("price");
        String goodsId = jsonObject.getString("goodsId");
        String roleId = jsonObject.getString("roleId");
        String roleName = jsonObject.getString("roleName");
        String roleLevel = jsonObject.getString("roleLevel");
        String serviceName = jsonObject.getString("serviceName");
        String vipLevel = jsonObject.getString("vipLevel");
        String partyName = jsonObject.getString("partyName");


        QGOrderInfo orderInfo = new QGOrderInfo();
        orderInfo.setOrderSubject(productName);
        orderInfo.setProductOrderId(orderId);
        orderInfo.setExtrasParams(extrans);
        orderInfo.setGoodsId(goodsId);
        orderInfo.setAmount(Double.valueOf(price));

        QGRoleInfo roleInfo = CreateRoleInfo(roleId, roleName, roleLevel, serviceName, vipLevel, partyName);

        _quickSDK.Pay(productName, orderInfo, roleInfo);
    }

    @Override
    public void SendRoleInfo(String customInfo) throws JSONException {
        Log.d(TAG, "SendRoleInfo:" + customInfo);
        // Reads lowercase keys that differ from Pay's. playerid becomes the role id passed to
        // CreateRoleInfo, and type is handed on to SubmitRoleInfo, where "2" means role creation.
        JSONObject jsonObject = new JSONObject(customInfo);
        String type = jsonObject.getString("type");
        String uid = jsonObject.getString("playerid");
        String roleName = jsonObject.getString("playername");
        String roleLevel = jsonObject.getString("viplevel");
        String serviceName = jsonObject.getString("serverid");
        String vipLevel = jsonObject.getString("viplevel");
        String partyName = jsonObject.getString("gangname");

        QGRoleInfo roleInfo = CreateRoleInfo(uid, roleName, roleLevel, serviceName, vipLevel, partyName);
        _quickSDK.SubmitRoleInfo(type, roleInfo);
    }

    @Override
    public void ShowCenter() {
        _quickSDK.ShowCenter();
    }

    public void CallFacebookShare(String serverId, String roleId){
        _quickSDK.CallFacebookShare(serverId, roleId);
    }

    /**
     * Start and stop reach both the downloader and QuickSDK, while resume, pause and destroy reach
     * only QuickSDK.
     */
    public void onStart()
    {
        _obbDownloaderSDK.onStart();
        _quickSDK.OnStart();
    }

    public void OnResume()
    {
        _quickSDK.OnResume();
    }

    public void OnPause()
    {
        _quickSDK.OnPause();
    }

    public void OnStop()
    {
        _obbDownloaderSDK.onStop();
        _quickSDK.OnStop();
    }

    public void OnDestory()
    {
        _quickSDK.OnDestory();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        _quickSDK.OnActivityResult(requestCode, resultCode, data);
    }

    public void OnRequestPermissionResult(int requestCode, String[] permissions, int[] grantResult){
        _quickSDK.OnRequestPermissionResult(requestCode, permissions, grantResult);
    }

    /**
     * Called from QuickSDK's login callback with an empty user name, just before OnLoginSuccess
     * reads these fields.
     */
    public void SetUserInfo(String idToken, String userName, String uid)
    {
        _idToken = idToken;
        _userName = userName;
        _uid = uid;
    }

    @Override
    public void OnLoginSuccess()
    {
        // Builds the JSON that Unity receives on login; channelid, channeluid and channellabel all
        // carry the PLATFORM_ALIAS string. A JSONException is only logged, in which case Unity
        // gets no login message.
        String channelType = PLATFORM_ALIAS.Quick_Sign.value;

        JSONObject jsonobj = new JSONObject();

        try
        {
            jsonobj.put("username", _userName);
            jsonobj.put("uid", _uid);
            jsonobj.put("channelid", channelType);
            jsonobj.put("productcode", "");
            jsonobj.put("token", _idToken);
            jsonobj.put("channeluid", channelType);
            jsonobj.put("customparams", "");
            jsonobj.put("channellabel", channelType);
            UnityPlayer.UnitySendMessage(UNITY_OBJECT, "OnLoginSuccess", jsonobj.toString());
        }catch(JSONException ex)
        {
            Log.d(TAG, "OnLoginSuccess logintype: error:" + ex.getMessage());
        }
    }

    public void OnShareSuccess() {
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, "OnShareSuccess", "Share success");
    }

    public void setFlagsDownloadOverCellular_Export() {
        _obbDownloaderSDK.setFlagsDownloadOverCellular_Export();
    }

    public void openWifiSetting_Export() {
        _obbDownloaderSDK.openWifiSetting_Export();
    }

    public void setDownloadState_Export(boolean pause) {
        _obbDownloaderSDK.setDownloadState_Export(pause);
    }

    public String getObbFilePath_Export() {
        return _obbDownloaderSDK.getObbFilePath_Export();
    }

    public void SetFirebaseToken(String firebaseToken){
        // Skips silently if Init has not yet created the AiHelp wrapper.
        if(_aiHelpSDK != null){
            _aiHelpSDK.SetFirebaseToken(firebaseToken);
        }
    }
    public void SDKOpenIMChat(String serverId, String playerName, String playerId, String playerLevel, String vipLevel){
        // Unlike SetFirebaseToken, this has no null check, so Init must have run first.
        _aiHelpSDK.ShowElva(serverId, playerName, playerId, playerLevel, vipLevel);
    }

    public void OnAiHelpDidReceiveNotification(){
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, "OnAiHelpDidReceiveNotification", "");
    }

    /**
     * Builds the role bean shared by Pay and SendRoleInfo; the uid argument becomes the role id
     * and serviceName becomes the server name.
     */
    private QGRoleInfo CreateRoleInfo(String uid, String roleName, String roleLevel, String serviceName, String vipLevel, String partyName){
        QGRoleInfo roleInfo = new QGRoleInfo();
        roleInfo.setRoleId(uid);
        roleInfo.setRoleName(roleName);
        roleInfo.setRoleLevel(roleLevel);
        roleInfo.setServerName(serviceName);
        roleInfo.setVipLevel(vipLevel);
        roleInfo.setRolePartyName(partyName);
        return roleInfo;
    }

    /**
     * Only one alias exists; its value is the channel string used for _platformType and in the
     * login JSON.
     */
    private enum PLATFORM_ALIAS
    {
        Quick_Sign("pf_android_quicksdk_fr_tw");

        private String value;

        private PLATFORM_ALIAS(String value)
        {
            this.value = value;
        }
    }


}
