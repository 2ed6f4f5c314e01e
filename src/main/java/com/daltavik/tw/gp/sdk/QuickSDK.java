/*
 * Adapts the QuickGameManager singleton for login, payment, role reporting, sharing, the user
 * center and activity lifecycle forwarding. The constructor initializes it with a callback. That
 * callback sends login results and logouts back through SDKManager.getInstance(), which stores the
 * uid and token and notifies Unity. The other methods pass the activity from SDKBase straight to
 * the matching QuickGameManager call, so they depend on the initialized sdkInstance from the
 * constructor.
 */
package com.daltavik.tw.gp.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.torrora.android.sdk.QuickGameManager;
import com.torrora.android.sdk.bean.QGOrderInfo;
import com.torrora.android.sdk.bean.QGRoleInfo;
import com.torrora.android.sdk.bean.QGUserData;
import com.torrora.android.sdk.model.QGUserHolder;

public class QuickSDK extends SDKBase {
    QuickGameManager sdkInstance = null;

    public QuickSDK(Activity activity) {
        super(activity);

        sdkInstance = QuickGameManager.getInstance();
        sdkInstance.init(_activity, "YOUR_QUICKSDK_PRODUCT_CODE", new QuickGameManager.SDKCallback() {
            @Override
            public void onLoginFinished(QGUserData userData, QGUserHolder loginState) {

                // On success, the token and uid are stored with an empty user name before
                // OnLoginSuccess builds its message from them, so this order matters. Any other
                // state code reports failure to Unity.
                if (loginState.getStateCode() == QGUserHolder.LOGIN_SUCCESS) {
                    String uid = userData.getUid();
                    userData.getdisplayUid();
                    String token = userData.getToken();
                    SDKManager.getInstance().SetUserInfo(token, "", uid);
                    SDKManager.getInstance().OnLoginSuccess();
                } else {
                    SDKManager.getInstance().OnLoginFailed();
                }
            }

            @Override
            public void onInitFinished(boolean isSuccess) {
                Log.d(TAG, "onInitFinished:" + isSuccess);
            }

            @Override
            public void onLogout() {
                Log.d(TAG, "quick onlogout");
                SDKManager.getInstance().OnLogout();
            }
        });
        sdkInstance.setShowFloatDialog(true);
    }

    public void Login() {
        sdkInstance.login(_activity);
    }

    public void Logout() {
        sdkInstance.logout(_activity);
    }

    public void Pay(String productName, QGOrderInfo orderInfo, QGRoleInfo roleInfo) {
        // The outcome comes back through this QGPaymentCallback, which receives the product order
        // id, the SDK order id and a message.
        sdkInstance.pay(_activity, orderInfo, roleInfo, new QuickGameManager.QGPaymentCallback() {
            @Override
            public void onPaySuccess(String productOrder, String qgOrder, String oderMessage) {
            }

            @Override
            public void onPayFailed(String productOrder, String qgOrder, String oderMessage) {
            }

            @Override
            public void onPayCancel(String productOrder, String qgOrder, String oderMessage) {
            }
        });
    }


    /**
     * type must not be null, because equals is called on it. Both SDK calls run for every type,
     * and any value other than "2", such as "1", passes false to updateRoleInfo.
     */
    public void SubmitRoleInfo(String type, QGRoleInfo roleInfo) {
        sdkInstance.submitRoleInfo(roleInfo.getRoleId(), roleInfo);

        // type "2" marks role creation
        boolean isCreateRole = type.equals("2");
        sdkInstance.updateRoleInfo(isCreateRole, roleInfo);
        // the Facebook registration event is logged only on role creation
        if (isCreateRole)
            logCompletedRegistrationEvent(roleInfo.getRoleName());
    }

    /**
     * Logs Facebook's standard completed-registration event, with the given string (here the role
     * name) as the registration method parameter.
     */
    public void logCompletedRegistrationEvent(String registrationMethod) {
        AppEventsLogger logger = AppEventsLogger.newLogger(_activity);
        Bundle params = new Bundle();
        params.putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD, registrationMethod);
        logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, params);
    }


    public void CallFacebookShare(String serverId, String roleId) {
        sdkInstance.callFacebookShare(_activity, serverId, roleId);
    }


    public void ShowCenter() {
        sdkInstance.enterUserCenter(_activity);

    }

    /**
     * Each lifecycle method below only forwards the stored activity to the matching
     * QuickGameManager hook; SDKManager calls them from its own lifecycle methods.
     */
    public void OnStart() {
        sdkInstance.onStart(_activity);
    }

    public void OnResume() {
        sdkInstance.onResume(_activity);

    }

    public void OnPause() {
        sdkInstance.onPause(_activity);

    }

    public void OnStop() {
        sdkInstance.onStop(_activity);

    }

    public void OnDestory() {
        sdkInstance.onDestroy(_activity);

    }

    /**
     * Activity results and permission results are passed through to the SDK unchanged.
     */
    public void OnActivityResult(int requestCode, int resultCode, Intent data) {
        sdkInstance.onActivityResult(requestCode, resultCode,
                data);
    }

    public void OnRequestPermissionResult(int requestCode, String[] permissions, int[] grantResult){
        sdkInstance.onRequestPermissionsResult(requestCode, permissions, grantResult);
    }
}
