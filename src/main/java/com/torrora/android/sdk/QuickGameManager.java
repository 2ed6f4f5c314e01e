/*
 * Singleton that ties the game to a local SDK service and to Google Play billing. init binds the
 * service twice, for a payment and a share binder, and registers a receiver for the service's
 * broadcast answers. A payment runs as a chain: pay asks the service for an order, and PAY_ORDER
 * starts an inventory query. A leftover purchase is verified and consumed before the new one is
 * launched, and the new purchase is verified, then consumed, before onPaySuccess. The running
 * order, its callback and its purchases sit in fields shared by the receiver and the billing
 * callbacks, so one payment is tracked at a time.
 */
package com.torrora.android.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.torrora.android.sdk.activity.UserCenterActivity;
import com.torrora.android.sdk.bean.QGOrderInfo;
import com.torrora.android.sdk.bean.QGRoleInfo;
import com.torrora.android.sdk.bean.QGUserData;
import com.torrora.android.sdk.billing.GPHelper;
import com.torrora.android.sdk.billing.PayListener;
import com.torrora.android.sdk.billing.util.Purchase;
import com.torrora.android.sdk.model.QGUserHolder;
import com.torrora.android.sdk.model.UserSession;
import com.torrora.android.sdk.net.HttpRequestUtils;
import com.torrora.android.sdk.net.ServerApi;
import com.torrora.android.sdk.resource.ResourceIds;
import com.torrora.android.sdk.service.QuickGameSdkService;
import com.torrora.android.sdk.service.SessionManager;
import com.torrora.android.sdk.service.binder.FacebookShareBinder;
import com.torrora.android.sdk.service.binder.PaymentBinder;
import com.torrora.android.sdk.utils.DeviceInfo;
import com.torrora.android.sdk.utils.log.QGLog;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SDK's entry point for the game: login, role reports, Google Play payment, the user center
 * and its floating button, and the Facebook share. Callbacks to the game run on the main thread.
 */
public class QuickGameManager implements PayListener {
    private static final String TAG = "QuickGameManager";
    /**
     * Prefix of every action the receiver listens for. The receiver strips it to get the short
     * action name.
     */
    private static final String SDK = "com.torrora.android.sdk.";
    /**
     * Request code of the share chooser, matched in onActivityResult to report the share's
     * outcome.
     */
    private static final int SHARE_REQUEST_CODE = 10002;
    private static final QuickGameManager INSTANCE = new QuickGameManager();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Activity activity;
    private SDKCallback sdkCallback;
    private boolean showFloatDialog;
    private Button floatButton;
    private Binding paymentBinding;
    private Binding shareBinding;

    /**
     * Order of the latest pay call. Each pay overwrites it and paymentCallback, so only the latest
     * payment's answers reach the game.
     */
    private QGOrderInfo orderInfo;
    private QGPaymentCallback paymentCallback;
    /**
     * Unconsumed purchase found by the inventory query, kept until the VERIFY_GOOGLE_PLAY_ON_START
     * answer consumes it.
     */
    private Purchase leftoverPurchase;
    /**
     * Purchase just made, consumed after the VERIFY_GOOGLE_PLAY answer.
     */
    private Purchase currentPurchase;
    /**
     * Message from the verify answer, handed to onPaySuccess once the consume succeeds.
     */
    private String payMessage;

    /**
     * Server, role and link of the last share, kept until the chooser's result is reported.
     */
    private String shareServerId;
    private String shareRoleId;
    private String shareUrl;

    public static QuickGameManager getInstance() {
        return INSTANCE;
    }

    /**
     * Binds the SDK service for payment and share and sets up Google Play billing;
     * onInitFinished(true) follows once both bindings are connected.
     */
    public void init(Activity activity, String productCode, SDKCallback callback) {
        this.activity = activity;
        this.sdkCallback = callback;
        // Cleared so that a button is built for this activity on the next show.
        this.floatButton = null;
        DeviceInfo.productCode = productCode;
        GPHelper.getInstance().setListener(this);
        GPHelper.getInstance().init(activity);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PAY_ORDER", "VERIFY_GOOGLE_PLAY", "VERIFY_GOOGLE_PLAY_ON_START",
                "FB_ACT_INIT", "FB_SHARE_EVENT"}) {
            filter.addAction(SDK + action);
        }
        // RECEIVER_NOT_EXPORTED keeps other apps from sending to this receiver.
        activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        paymentBinding = new Binding();
        shareBinding = new Binding();
        // If the payment bind fails, the share bind is never tried. Either failure reports
        // onInitFinished(false) at once, while success waits for both onServiceConnected calls.
        if (!paymentBinding.bind(QuickGameSdkService.ACTION_PAYMENT)
                || !shareBinding.bind(QuickGameSdkService.ACTION_FACEBOOK_SHARE)) {
            callback.onInitFinished(false);
        }
    }

    public void setShowFloatDialog(boolean show) {
        showFloatDialog = show;
    }

    /**
     * Logs this device in on the SDK server; the session is kept by SessionManager.
     */
    public void login(final Activity activity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject answer = ServerApi.login(HttpRequestUtils.buildParams(activity, new HashMap<String, Object>()));
                // The new session is installed before updateUserInfo runs. It is removed again if
                // the result is false or the update fails, so a failed login leaves no session.
                final UserSession session = new UserSession(new QGUserData());
                SessionManager.getInstance().setUserSession(session);
                final boolean loggedIn = answer.optBoolean("result")
                        && SessionManager.getInstance().updateUserInfo(answer.optJSONObject("data"));
                if (!loggedIn) {
                    SessionManager.getInstance().setUserSession(null);
                    QGLog.e(TAG, "login failed: " + answer);
                }
                // The game's callback and the float button are touched only on the main thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        sdkCallback.onLoginFinished(loggedIn ? session.getUserData() : null,
                                new QGUserHolder(loggedIn ? QGUserHolder.LOGIN_SUCCESS : QGUserHolder.LOGIN_FAILED));
                        // Shows nothing unless the float dialog was enabled and the login left a
                        // session.
                        showFloatButton(activity);
                    }
                });
            }
        }).start();
    }

    public void logout(Activity activity) {
        SessionManager.getInstance().setUserSession(null);
        hideFloatButton();
        sdkCallback.onLogout();
    }

    public void submitRoleInfo(String roleId, QGRoleInfo roleInfo) {
        // roleId is not used; the id sent comes from roleInfo.
        reportRole(roleInfo, false);
    }

    public void updateRoleInfo(boolean isCreateRole, QGRoleInfo roleInfo) {
        reportRole(roleInfo, isCreateRole);
    }

    private void reportRole(final QGRoleInfo roleInfo, final boolean isCreateRole) {
        final UserSession session = SessionManager.getInstance().getUserSession();
        // The uid comes from the session, so without a login the report is dropped with a log
        // line.
        if (session == null) {
            QGLog.e(TAG, "role report needs a login");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> param = new HashMap<String, Object>();
                param.put("uid", session.getUserData().getUid());
                param.put("roleId", roleInfo.getRoleId());
                param.put("roleName", roleInfo.getRoleName());
                param.put("roleLevel", roleInfo.getRoleLevel());
                param.put("serverName", roleInfo.getServerName());
                param.put("vipLevel", roleInfo.getVipLevel());
                param.put("partyName", roleInfo.getRolePartyName());
                // Sent as the string "true" or "false".
                param.put("isCreateRole", String.valueOf(isCreateRole));
                // The server's answer is only logged; the game hears nothing of it.
                QGLog.d(TAG, "role report: " + ServerApi.reportRole(HttpRequestUtils.buildParams(activity, param)));
            }
        }).start();
    }

    /**
     * Makes the order on the SDK server, then buys the goods on Google Play; the steps go on in
     * the broadcast receiver and in the PayListener callbacks.
     */
    public void pay(Activity activity, QGOrderInfo orderInfo, QGRoleInfo roleInfo, QGPaymentCallback callback) {
        this.activity = activity;
        this.orderInfo = orderInfo;
        this.paymentCallback = callback;
        // Null until the payment binding connects, and again after a disconnect or onDestroy.
        PaymentBinder binder = (PaymentBinder) paymentBinding.binder;
        if (binder == null) {
            payFailed("The SDK service is not bound.");
            return;
        }
        // Only starts the chain; the service's PAY_ORDER broadcast continues it in receiver.
        binder.payOrder(orderInfo, roleInfo);
    }

    public void callFacebookShare(Activity activity, String serverId, String roleId) {
        this.activity = activity;
        shareServerId = serverId;
        shareRoleId = roleId;
        FacebookShareBinder binder = (FacebookShareBinder) shareBinding.binder;
        if (binder == null) {
            QGLog.e(TAG, "The SDK service is not bound.");
            return;
        }
        // The FB_ACT_INIT answer arrives in receiver and opens the share chooser through
        // onShareAnswer.
        binder.initFbAct(serverId, roleId);
    }

    public void enterUserCenter(Activity activity) {
        activity.startActivity(new Intent(activity, UserCenterActivity.class));
    }

    public void onStart(Activity activity) {
    }

    public void onResume(Activity activity) {
        // Shown again on resume only if the user is still logged in; onPause hides it.
        showFloatButton(activity);
    }

    public void onPause(Activity activity) {
        hideFloatButton();
    }

    public void onStop(Activity activity) {
    }

    public void onDestroy(Activity activity) {
        hideFloatButton();
        // Unbinding uses the context each Binding was bound with. The receiver is unregistered
        // from the activity passed here, which must be the one given to init.
        GPHelper.getInstance().dispose();
        paymentBinding.unbind();
        shareBinding.unbind();
        activity.unregisterReceiver(receiver);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the billing helper first; only the share request code is also
        // reported to the service.
        GPHelper.getInstance().onActivityResult(requestCode, resultCode, data);
        FacebookShareBinder binder = (FacebookShareBinder) shareBinding.binder;
        if (requestCode == SHARE_REQUEST_CODE && binder != null) {
            // Reports "1" when the chooser returned RESULT_OK and "0" otherwise, with the link
            // from the last FB_ACT_INIT answer.
            binder.fbShareEvent(shareServerId, shareRoleId, shareUrl,
                    resultCode == Activity.RESULT_OK ? "1" : "0");
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    private void showFloatButton(final Activity activity) {
        if (!showFloatDialog || SessionManager.getInstance().getUserSession() == null) {
            return;
        }
        // A new button is built when none exists or the existing one belongs to another activity,
        // for example after init cleared it. Otherwise the same view is just made visible again.
        if (floatButton == null || floatButton.getContext() != activity) {
            floatButton = new Button(activity);
            floatButton.setText(ResourceIds.string.float_button);
            floatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    enterUserCenter(activity);
                }
            });
            // Added over the activity's content in the top-start corner, sized to its text.
            activity.addContentView(floatButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
        }
        floatButton.setVisibility(View.VISIBLE);
    }

    private void hideFloatButton() {
        if (floatButton != null) {
            floatButton.setVisibility(View.GONE);
        }
    }

    private void launchPurchase() {
        GPHelper.getInstance().launchPurchase(activity, orderInfo.getGoodsId(), orderInfo.getQkOrderNo());
    }

    private void payFailed(String message) {
        // Uses the running order's ids, so pay must have set orderInfo and paymentCallback first.
        paymentCallback.onPayFailed(orderInfo.getProductOrderId(), orderInfo.getQkOrderNo(), message);
    }

    /**
     * The service's answers: the order, the purchase checks and the share.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // For example, "com.torrora.android.sdk.PAY_ORDER" becomes "PAY_ORDER". The filter
            // admits only prefixed actions, so there is always a prefix to drop.
            String action = intent.getAction().substring(SDK.length());
            boolean success = intent.getBooleanExtra("success", false);
            String data = intent.getStringExtra("data");
            // Share answers are handled whether or not a payment runs. Payment answers are ignored
            // when no order is held, and any unsuccessful one fails the payment with the service's
            // message.
            if (action.startsWith("FB_")) {
                onShareAnswer(action, success, data);
            } else if (orderInfo == null) {
                QGLog.d(TAG, "no payment of the game is running: " + action);
            } else if (!success) {
                payFailed(intent.getStringExtra("message"));
            } else if (action.equals("PAY_ORDER")) {
                GPHelper.getInstance().queryInventory(orderInfo.getGoodsId());
            } else if (action.equals("VERIFY_GOOGLE_PLAY_ON_START")) {
                // The server accepted the leftover purchase. Once its consume succeeds,
                // onConsumeHistorySuccess launches the new purchase.
                GPHelper.getInstance().consumeHistoryAsync(leftoverPurchase);
            } else {
                // The remaining action is VERIFY_GOOGLE_PLAY, the server's answer on the new
                // purchase.
                payMessage = data;
                GPHelper.getInstance().consumeCurrentAsync(currentPurchase);
            }
        }
    };

    /**
     * Shares the link of the activity that the server gives, through the system share sheet.
     */
    private void onShareAnswer(String action, boolean success, String data) {
        QGLog.d(TAG, action + " " + success + " " + data);
        if (!action.equals("FB_ACT_INIT") || !success) {
            return;
        }
        try {
            // Expects a JSON array whose first object holds "fburl". Null or non-JSON data, an
            // empty array or a missing field ends the share with a log line.
            shareUrl = new JSONArray(data).getJSONObject(0).getString("fburl");
        } catch (Exception e) {
            QGLog.e(TAG, "no activity to share: " + data);
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shareUrl);
        activity.startActivityForResult(Intent.createChooser(send, null), SHARE_REQUEST_CODE);
    }

    @Override
    public void onSetupSuccess() {
        QGLog.d(TAG, "Google Play billing is set up");
    }

    @Override
    public void onSetupFailed(String message) {
        QGLog.e(TAG, "Google Play billing setup failed: " + message);
    }

    @Override
    public void onQueryFailed(String message) {
        payFailed(message);
    }

    @Override
    public void onInventoryFound(Purchase purchase) {
        // Kept so the VERIFY_GOOGLE_PLAY_ON_START answer can consume it.
        leftoverPurchase = purchase;
        ((PaymentBinder) paymentBinding.binder).verifyGooglePlayOnStart(purchase.getOriginalJson(), purchase.getSignature());
    }

    @Override
    public void onInventoryEmpty() {
        // No unconsumed purchase of the goods, so the new purchase starts at once.
        launchPurchase();
    }

    @Override
    public void onPurchaseSuccess(Purchase purchase) {
        currentPurchase = purchase;
        ((PaymentBinder) paymentBinding.binder).verifyGooglePlay(purchase.getOriginalJson(), purchase.getSignature());
    }

    @Override
    public void onPurchaseCancelled() {
        // The message is always the fixed text "cancelled".
        paymentCallback.onPayCancel(orderInfo.getProductOrderId(), orderInfo.getQkOrderNo(), "cancelled");
    }

    @Override
    public void onPurchaseFailed(String message) {
        payFailed(message);
    }

    @Override
    public void onConsumeHistorySuccess() {
        launchPurchase();
    }

    @Override
    public void onConsumeHistoryFailed(String message) {
        payFailed(message);
    }

    @Override
    public void onConsumeCurrentSuccess() {
        paymentCallback.onPaySuccess(orderInfo.getProductOrderId(), orderInfo.getQkOrderNo(), payMessage);
    }

    @Override
    public void onConsumeCurrentFailed(String message) {
        payFailed(message);
    }

    /**
     * One binding to the SDK service; the service hands out the binder that the action names.
     */
    private class Binding implements ServiceConnection {
        /**
         * Null until connected, and again after a disconnect or unbind; pay and share check it
         * before use.
         */
        private IBinder binder;
        private Context context;

        boolean bind(String action) {
            // Remembers the context it bound with, so unbind uses the same one even if activity
            // changes later.
            context = activity;
            return context.bindService(new Intent(action).setClass(context, QuickGameSdkService.class), this,
                    Context.BIND_AUTO_CREATE);
        }

        void unbind() {
            context.unbindService(this);
            binder = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = service;
            // Each binding connects on its own, and success is reported only once both binders are
            // held.
            if (paymentBinding.binder != null && shareBinding.binder != null) {
                sdkCallback.onInitFinished(true);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            binder = null;
        }
    }

    public interface SDKCallback {
        void onLoginFinished(QGUserData userData, QGUserHolder loginState);

        void onInitFinished(boolean isSuccess);

        void onLogout();
    }

    public interface QGPaymentCallback {
        void onPaySuccess(String productOrder, String qgOrder, String orderMessage);

        void onPayFailed(String productOrder, String qgOrder, String orderMessage);

        void onPayCancel(String productOrder, String qgOrder, String orderMessage);
    }
}
