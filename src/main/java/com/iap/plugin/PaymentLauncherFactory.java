/*
 * Creates the launcher that PaymentManager runs once a service session exists. Its launch fetches
 * the payment intent from the service session and swaps the Base64 ticket for decoded bytes. It
 * then adds the request id and the product JSON from PaymentParams and starts the intent as an
 * activity.
 */
package com.iap.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.iap.plugin.helper.ProductInfo;
import com.jallevan.iap.IapRequest;
import com.jallevan.iap.IapResult;
import com.iap.crypto.SecureTokenDecoder;

final class PaymentLauncherFactory {
    public static PaymentLauncher createLauncher(final boolean debugMode, final Context context,
                                                 final String reqId, final ProductInfo productInfo) {
        // Always returns the intent launcher. PaymentManager checks for this type to show the
        // purchase dialog instead of the product-query one.
        return new PaymentIntentLauncher(debugMode, context, reqId, productInfo);
    }

    public static class PaymentIntentLauncher implements PaymentLauncher {
        private final boolean debugMode;
        private final Context context;
        private final String reqId;
        private final ProductInfo productInfo;

        public PaymentIntentLauncher(final boolean debugMode, final Context context, final String reqId,
                                     final ProductInfo productInfo) {
            this.debugMode = debugMode;
            this.context = context;
            this.reqId = reqId;
            this.productInfo = productInfo;
        }

        /**
         * These getters let PaymentManager build the analytics info for a declined installation.
         */
        public ProductInfo getProductInfo() {
            return productInfo;
        }

        public boolean isDebugMode() {
            return this.debugMode;
        }

        @Override
        public void launch(String sessionTag, IapRequest request, SecureTokenDecoder tokenDecoder,
                           final IapResult callback) throws RemoteException, PluginException {
            // The service's intent carries the ticket as a Base64 string. It is replaced, under
            // the same key, by the byte array that tokenDecoder decodes from it.
            final Intent intent = request.fetchIntent(sessionTag, callback, "pay");
            String ticketAsBase64 = intent.getStringExtra("ticket");
            byte[] ticket = tokenDecoder.decode(ticketAsBase64);
            intent.putExtra("ticket", ticket);
            intent.putExtra("identifier", reqId);
            // PaymentParams throws PluginException when appId or productId is empty. This aborts
            // the launch before any activity starts, and PaymentManager reports it as -5000.
            intent.putExtra("param", new PaymentParams(this.debugMode, productInfo.getAppId(), productInfo.getProductId(),
                    productInfo.getProductName(), productInfo.getTid(), productInfo.getBpInfo(),
                    productInfo.getGameUserId(), productInfo.isPromotionApplicable()).toJson());

            // Starting an activity from a non-Activity context, such as the application context,
            // requires FLAG_ACTIVITY_NEW_TASK.
            if ((context instanceof Activity) == false) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            context.startActivity(intent);
        }
    }
}
