/*
 * Public entry point for payments. create checks the app's manifest metadata and picks development
 * or live mode, then builds an instance that owns one PaymentManager. requestPayment validates
 * input, wraps the product in a launcher with a fresh request id, and hands it to the manager. It
 * returns a bundle at once, while the real outcome arrives later through PaymentCallback on the
 * main thread. exit shuts the manager down and makes the instance unusable. PaymentCallbackAdapter
 * turns a raw response body into a parsed PaymentResult.
 */
package com.iap.plugin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.iap.plugin.helper.PluginHelper;
import com.iap.plugin.helper.ProductInfo;
import com.iap.plugin.helper.ResponseParser;
import com.iap.plugin.result.PaymentResult;
import com.billing.service.error.MetadataException;

import java.util.concurrent.atomic.AtomicLong;

public class IapPlugin {
    private final Context context;
    private final PluginHelper pluginHelper;
    private final boolean debugMode;
    private PaymentManager paymentManager;
    /**
     * Set by exit and checked by requestPayment; nothing resets it.
     */
    private boolean exited;

    /**
     * mode must not be null. "development" in any letter case selects debug mode and shows a
     * toast, and any other value selects live mode.
     */
    public static IapPlugin create(final Context context, final String mode) {
        // Throws MetadataException before anything is built if the version can't be read or isn't
        // 4.
        if (isMetadataValid(context) == false) {
            throw new MetadataException("metadata is invalid. check iap:api_version value.");
        }

        IapPlugin iapPlugin;
        if (mode.equalsIgnoreCase("development")) {
            showDevelopmentToast(context);
            iapPlugin = new IapPlugin(context, true);
        } else {
            iapPlugin = new IapPlugin(context, false);
        }
        return iapPlugin;
    }

    // The manifest's iap:api_version must match the API version this plugin supports.
    private static boolean isMetadataValid(final Context context) {
        boolean result = false;
        try {
            final String packageName = context.getPackageName();
            final ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            // A missing metadata bundle makes metaData null, and the resulting
            // NullPointerException is caught below. An absent key reads as 0. Both cases give
            // false.
            final int iapVersion = appInfo.metaData.getInt("iap:api_version");
            if (iapVersion == 4) {
                result = true;
            }
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            e.printStackTrace();
        }
        return result;
    }

    private IapPlugin(final Context context, final boolean debugMode) {
        this.context = context;
        this.debugMode = debugMode;

        this.pluginHelper = new PluginHelper();
        // One manager per plugin keeps the service session across requests.
        this.paymentManager = new PaymentManager(context, debugMode);
        exited = false;

        Log.d("[IAP]", "===============================================");
        Log.d("[IAP]", "API_VERSION : 4");
        Log.d("[IAP]", "SDK_VERSION : 16.04.00");
        Log.d("[IAP]", "BUILD_TIME : 20180112_113113");
        Log.d("[IAP]", "===============================================");
    }

    public void exit() {
        // The flag is set before shutdown, so any later requestPayment throws instead of using a
        // disconnected manager.
        exited = true;
        paymentManager.shutdown();
    }

    public Bundle requestPayment(String appId, String productId, String productName, String tid, String bpInfo,
                                 IapPlugin.PaymentCallback callback) {
        if (exited) {
            throw new IllegalStateException("can't use IapPlugin after exit");
        }

        // productName, tid and bpInfo may be null. PaymentParams later also rejects an empty appId
        // or productId, which the caller sees as -5000.
        if (appId == null || productId == null) {
            throw new IllegalArgumentException();
        }

        final ProductInfo.Builder builder = new ProductInfo.Builder(appId, productId)
                .setProductName(productName)
                .setTid(tid)
                .setBpInfo(bpInfo);

        // The id goes into the payment intent as "identifier" and also into the returned bundle,
        // so the caller can match the two.
        final String reqId = generateRequestId();
        paymentManager.requestPayment(
                PaymentLauncherFactory.createLauncher(debugMode, context, reqId, builder.build()), callback, false);
        // rescode 0 is returned even when the manager then posts a failure such as -1004 to the
        // callback. The bundle does not reflect the outcome.
        return createSuccessBundle(reqId);
    }

    private static final AtomicLong REQUEST_IDS = new AtomicLong(System.currentTimeMillis());

    /**
     * Yields a decimal string that starts at the time the class loads, in milliseconds, so 1234 ms
     * gives "1234", and grows by one with each request.
     */
    private static String generateRequestId() {
        return String.valueOf(REQUEST_IDS.getAndIncrement());
    }

    private static Bundle createSuccessBundle(final String reqId) {
        final Bundle response = new Bundle();
        response.putInt("req.rescode", 0);
        response.putString("req.resmsg", "Request success");
        response.putString("req.id", reqId);
        return response;
    }

    private static void showDevelopmentToast(final Context context) {
        // A Toast must be shown on a looper thread, so it is posted to the main looper rather than
        // shown from the caller's thread.
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, "개발용 서버와 연결되었습니다.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * onFailure gets the numeric code as a string, for example "-1004". Failures produced locally
     * by PaymentManager carry an empty reqId.
     */
    public interface PaymentCallback {
        void onResponse(ResponseBody body);

        void onFailure(String reqId, String rescode, String resmsg);
    }

    /**
     * onResponse is final, so subclasses implement only onResult and onFailure.
     */
    public abstract static class PaymentCallbackAdapter implements PaymentCallback {
        @Override
        public final void onResponse(final ResponseBody body) {
            // A null or zero-length body skips parsing and yields a PaymentResult of three empty
            // strings and null.
            if (body != null && body.size() > 0) {
                final String json = body.text();
                onResult(ResponseParser.getInstance().parse(json));
            } else {
                onResult(new PaymentResult("", "", "", null));
            }
        }

        protected abstract void onResult(final PaymentResult result);
    }
}
