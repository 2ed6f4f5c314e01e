package com.daltavik.tw.gp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.daltavik.tw.gp.sdk.SDKManager;
import com.facebook.internal.FacebookInitProvider;
import com.torrora.android.sdk.net.ConnectManager;
import com.torrora.android.sdk.service.QuickGameSdkService;
import com.torrora.android.sdk.service.SessionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.GooglePlayBilling;
import standin.SdkServer;

/**
 * Plays Android's and the hosts' part around the app under Robolectric: the SDK server stand-in,
 * the bindings that Android would make, and the providers that it would start.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final SdkServer server;
    public final GooglePlayBilling billing = new GooglePlayBilling(app);

    public Host() throws Exception {
        server = new SdkServer();
        // Set before any request, so the SDK talks only to this test's server.
        ConnectManager.ACCESS_URLS = new String[]{server.url()};
        ConnectManager.BACKUP_DOMAIN_URL = server.url();
        // SessionManager's instance is static and can outlive a test, so each Host starts logged
        // out.
        SessionManager.getInstance().setUserSession(null);
        ShadowEnvironment.addExternalDir(app.getFilesDir() + "/external");
        // as on a device, unbinding calls no onServiceDisconnected
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        Robolectric.setupContentProvider(FacebookInitProvider.class, app.getPackageName() + ".FacebookInitProvider");
        // One service instance answers all three actions, as one running service would. The app's
        // bindService must use an intent equal to these, in both action and class.
        QuickGameSdkService service = Robolectric.setupService(QuickGameSdkService.class);
        for (String action : new String[]{QuickGameSdkService.ACTION_PAYMENT, QuickGameSdkService.ACTION_USER_CENTER,
                QuickGameSdkService.ACTION_FACEBOOK_SHARE}) {
            Intent intent = new Intent(action).setClass(app, QuickGameSdkService.class);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, QuickGameSdkService.class), service.onBind(intent));
        }
        // Binding by this action and package reaches the billing object above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static <T> T await(Callable<T> condition) throws Exception {
        // On timeout it returns the last value instead of throwing, so callers must assert what
        // they get. A value counts once it is non-null and not Boolean.FALSE.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling runs posted main-thread work, and the sleep lets worker threads move on.
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if ((value != null && !Boolean.FALSE.equals(value)) || System.currentTimeMillis() > end) {
                return value;
            }
            Thread.sleep(10);
        }
    }

    /** Logs in as Unity does, and waits for what Unity waits for: OnLoginSuccess, whose message it returns. */
    public static String login() throws Exception {
        SDKManager.getInstance().Login("");
        // Null after ten seconds without OnLoginSuccess. An earlier OnLoginSuccess still in the
        // log satisfies it at once, so clear the log before logging in again.
        return await(() -> lastUnityMessage("OnLoginSuccess"));
    }

    /** The messages sent to Unity so far, as "object.method(message)". */
    public static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        // Unity calls are read from the log under this tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnitySendMessage")) {
            messages.add(item.msg);
        }
        return messages;
    }

    public static String lastUnityMessage(String method) {
        String last = null;
        for (String message : unityMessages()) {
            // The "(" keeps a method from matching a longer name, such as OnLogin against
            // OnLoginSuccess.
            if (message.startsWith("SDK_Object." + method + "(")) {
                last = message;
            }
        }
        return last;
    }
}
