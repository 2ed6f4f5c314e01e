/*
 * Shows the logged-in account, changes the password and fetches a cdkey by binding to
 * QuickGameSdkService for a UserCenterBinder and reacting to the broadcasts registered in
 * onCreate. The receiver is registered before the bind starts, and both buttons do nothing until
 * the binder has arrived. onReceive removes the shared prefix from each broadcast's action and
 * picks what to show from the short name and the success flag. onDestroy undoes the registration
 * and the binding.
 */
package com.torrora.android.sdk.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torrora.android.sdk.bean.QGUserData;
import com.torrora.android.sdk.resource.ResourceIds;
import com.torrora.android.sdk.service.QuickGameSdkService;
import com.torrora.android.sdk.service.SessionManager;
import com.torrora.android.sdk.service.binder.UserCenterBinder;

import org.json.JSONObject;

/**
 * The user center: it shows the account, changes the password and gets a cdkey, all through
 * UserCenterBinder, and shows each answer, errors included.
 */
public class UserCenterActivity extends Activity {
    /**
     * Prefix of every action the receiver accepts; onReceive removes exactly this many characters,
     * so "com.torrora.android.sdk.GET_CDKEY_SUCCESS" becomes "GET_CDKEY_SUCCESS".
     */
    private static final String SDK = "com.torrora.android.sdk.";

    /**
     * Null until the service connects and again after it disconnects; each click handler checks
     * it, so a tap before binding is ignored.
     */
    private UserCenterBinder binder;
    private TextView userInfoView;
    private TextView messageView;
    private EditText oldPasswordView;
    private EditText newPasswordView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.layout.user_center);
        userInfoView = findViewById(ResourceIds.id.user_info);
        messageView = findViewById(ResourceIds.id.user_center_message);
        oldPasswordView = findViewById(ResourceIds.id.old_password);
        newPasswordView = findViewById(ResourceIds.id.new_password);
        findViewById(ResourceIds.id.modify_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (binder != null) {
                    // Both fields are passed exactly as typed, with no check here for empty or
                    // matching text.
                    binder.modifyPassword(oldPasswordView.getText().toString(), newPasswordView.getText().toString());
                }
            }
        });
        findViewById(ResourceIds.id.get_cdkey).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (binder != null) {
                    binder.getCdkey();
                }
            }
        });
        IntentFilter filter = new IntentFilter();
        // Only these five prefixed actions reach the receiver, which matters because onReceive's
        // last branch handles every remaining successful action.
        for (String action : new String[]{"GET_USERINFO", "GET_USERINFO_ERROR", "MODIYF_PASSWORD",
                "GET_CDKEY_SUCCESS", "GET_CDKEY_FAIL"}) {
            filter.addAction(SDK + action);
        }
        // Registered before bindService, so the receiver is already listening when
        // onServiceConnected asks for user info; RECEIVER_NOT_EXPORTED keeps broadcasts from other
        // apps out.
        registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        // An explicit intent to QuickGameSdkService that carries the user-center action;
        // onServiceConnected casts whatever binder comes back to UserCenterBinder.
        bindService(new Intent(QuickGameSdkService.ACTION_USER_CENTER).setClass(this, QuickGameSdkService.class),
                connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Both calls undo what onCreate set up, so they depend on onCreate having run to its end.
        unregisterReceiver(receiver);
        unbindService(connection);
        super.onDestroy();
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = (UserCenterBinder) service;
            // Requested at once, so the account line can fill without a tap; the GET_USERINFO
            // branch below reads the result from SessionManager, not from the intent.
            binder.getUserInfo();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            binder = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every admitted action carries the prefix, so this leaves only the short name.
            String action = intent.getAction().substring(SDK.length());
            // Starts as an empty object, so the optString calls below still work when the "data"
            // extra is missing or is not JSON.
            JSONObject data = new JSONObject();
            try {
                data = new JSONObject(intent.getStringExtra("data"));
            } catch (Exception ignored) {
                // a status or an error message has no data
            }
            // A broadcast without a success extra counts as a failure, whatever its action. The
            // intent's message is shown first; if it is absent, data's message field is shown, and
            // an empty text if neither exists.
            if (!intent.getBooleanExtra("success", false)) {
                String message = intent.getStringExtra("message");
                messageView.setText(message != null ? message : data.optString("message"));
            } else if (action.equals("GET_USERINFO")) {
                // The account line is built from the stored session, as "name (displayUid)".
                QGUserData userData = SessionManager.getInstance().getUserSession().getUserData();
                userInfoView.setText(userData.getUserName() + " (" + userData.getdisplayUid() + ")");
            } else if (action.equals("MODIYF_PASSWORD")) {
                messageView.setText(ResourceIds.string.password_changed);
            } else {
                messageView.setText(data.optString("cdkey"));
            }
        }
    };
}
