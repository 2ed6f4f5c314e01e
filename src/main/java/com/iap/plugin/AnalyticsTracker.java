/*
 * Sends one analytics pageview hit as an HTTP POST on a background thread, describing a payment
 * for one app and product. The constructor fixes the tracking id from debugMode and stores the
 * product fields. doInBackground opens the connection, fills a UrlParams with the hit fields,
 * writes its form-encoded body and reads the response code, then disconnects. The hit carries a
 * user-agent built from the device build, the installed versions of two service packages and the
 * network operator name. It must be started with execute(), and each instance runs only once.
 */
package com.iap.plugin;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

class AnalyticsTracker extends AsyncTask<Void, Void, Void> {
    private final String baseUrl = "http://www.google-analytics.com";
    private final String collectPath = "/collect";
    private final String liveTrackingId = "UA-XXXXXXXX-5";
    private final String testTrackingId = "UA-XXXXXXXX-4";
    /**
     * Chosen once in the constructor from the two ids above: debugMode true picks the test id,
     * false the live one.
     */
    private final String trackingId;
    private final Context context;
    private final String appId;
    private final String productId;
    private final String productName;

    public AnalyticsTracker(boolean debugMode, Context context, String appId, String productId, String productName) {
        this.trackingId = debugMode ? testTrackingId : liveTrackingId;
        this.context = context;
        this.appId = appId;
        this.productId = productId;
        this.productName = productName;
    }

    protected Void doInBackground(Void... voids) {
        HttpURLConnection connection = null;
        try {
            // The target is the collect path appended to the base URL, and every hit opens a new
            // connection.
            connection = (HttpURLConnection) new URL(baseUrl + collectPath).openConnection();
            // Reads time out after 10000 ms and connecting after 15000 ms, so a dead network ends
            // the task within those bounds.
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            // The parameters go into a HashMap, so their order in the body is not fixed, and
            // build() later drops any that are null or empty.
            UrlParams params = new UrlParams()
                    .addParam("v", "1")
                    .addParam("t", "pageview")
                    .addParam("tid", trackingId)
                    .addParam("cid", generateClientId())
                    .addParam("ds", "sdk")
                    .addParam("dp", buildPaymentPath(appId, productId))
                    .addParam("dt", buildPaymentTitle(productName))
                    .addParam("ua", buildUserAgent())
                    .addParam("sc", "start");
            // try-with-resources closes the writer, which flushes the body before the response is
            // read. The writer's default charset is enough because build() has already URL-encoded
            // every key and value to ASCII.
            try (OutputStreamWriter os = new OutputStreamWriter(connection.getOutputStream())) {
                os.write(params.build());
            }
            connection.connect();
            // Reading the response code completes the exchange. The code itself is ignored, and
            // failures only print a stack trace.
            connection.getResponseCode();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
        } finally {
            // Runs after success or any caught exception, so the connection is always released.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    private String generateClientId() {
        // A new random UUID for every hit, so each send reports a different client id.
        return UUID.randomUUID().toString();
    }

    private String buildPaymentPath(final String appId, final String productId) {
        // For example, appId "A1" and productId "P9" give "/payplanet/A1/P9/sendPayment.req".
        return String.format("/payplanet/%s/%s/sendPayment.req", appId, productId);
    }

    private String buildPaymentTitle(final String productName) {
        // For example, productName "Gem" gives "sendPayment: Gem, notInstalled", and a null name
        // is formatted as "null".
        return String.format("sendPayment: %s, %s", productName, "notInstalled");
    }

    private String buildUserAgent() {
        // Joins the fixed prefix and "4" with the pieces below. System info S, versions V and
        // carrier C give "prefix/4 (S) V carrier/C".
        return String.format("ONEstoreIAP/%s (%s) %s carrier/%s"
                , "4"
                , buildSystemInfo(), buildAppVersions(), getCarrierName());
    }

    private String buildSystemInfo() {
        return String.format("Linux; Android %s; %s Build/%s"
                , Build.VERSION.RELEASE, Build.MODEL, Build.ID);
    }

    private String buildAppVersions() {
        // A package that isn't installed contributes an empty version, giving for example "OSS/
        // OSC/1.0".
        return String.format("OSS/%s OSC/%s"
                , getAppVersion(ServiceInstallHelper.SERVICE_PACKAGE), getAppVersion(ServiceInstallHelper.STORE_PACKAGE));
    }

    private String getAppVersion(String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    private String getCarrierName() {
        final TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getNetworkOperatorName();
    }

    /**
     * Collects key/value pairs and renders them as a form-encoded body joined by "&".
     */
    private class UrlParams {
        private final Map<String, String> params = new HashMap<>();

        public UrlParams() {
        }

        /**
         * A repeated key replaces the earlier value. It returns this so calls can be chained.
         */
        public UrlParams addParam(final String key, final String value) {
            this.params.put(key, value);
            return this;
        }

        public String build() {
            StringBuilder result = new StringBuilder();
            boolean first = true;
            if (this.params == null) {
                return result.toString();
            } else {
                for (Map.Entry<String, String> entry : this.params.entrySet()) {
                    // Null and empty values are skipped without leaving a stray "&", because first
                    // only flips after a pair is written. For example, {v=1, dt=""} yields "v=1".
                    if (entry.getValue() != null) {
                        if (!"".equals(entry.getValue())) {
                            if (!first) {
                                result.append("&");
                            }
                            try {
                                // Keys and values are both UTF-8 URL-encoded, so a space becomes
                                // "+".
                                result.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                            } catch (UnsupportedEncodingException ignored) {
                            }
                            first = false;
                        }
                    }
                }
                return result.toString();
            }
        }
    }
}
