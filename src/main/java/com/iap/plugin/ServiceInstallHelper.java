package com.iap.plugin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Whether the store's payment service is installed, or the store app can install it, and the
 * pages that install it.
 */
final class ServiceInstallHelper {
    /**
     * This is the same package that ServiceClient binds to; change both together.
     */
    static final String SERVICE_PACKAGE = "com.skt.skaf.OA00018282";
    static final String STORE_PACKAGE = "com.skt.skaf.A000Z00040";
    /** The first builds of the service and of the store app. */
    private static final int MIN_VERSION_CODE = 1;

    /**
     * A missing package gives -1, below MIN_VERSION_CODE, so "not installed" reads as unsupported.
     */
    static boolean isSupported(Context context) {
        return versionCode(context, SERVICE_PACKAGE) >= MIN_VERSION_CODE;
    }

    static boolean isInstallable(Context context) {
        return versionCode(context, STORE_PACKAGE) >= MIN_VERSION_CODE;
    }

    /** Opens the store app's page of the payment service. */
    static void install(Context context) {
        // setPackage sends the link to the store app only, so no other app can take the onestore
        // scheme.
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse("onestore://common/product/" + SERVICE_PACKAGE))
                .setPackage(STORE_PACKAGE));
    }

    /** Opens the market page of the store app itself. */
    static void openStore(Context context) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + STORE_PACKAGE)));
    }

    /**
     * NEW_TASK lets a Context that is not an activity start the page.
     */
    private static void start(Context context, Intent intent) {
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private static int versionCode(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }
}
