package standin;

import android.content.Intent;
import android.os.RemoteException;

import com.jallevan.common.HandShake;
import com.jallevan.common.RequestData;
import com.jallevan.iap.IapRequest;
import com.jallevan.iap.IapResult;
import com.jallevan.iap.SavingCallbackRequest;

import java.util.Base64;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stand-in for the store app that the payment plugin binds, a host that can't be had here. Its
 * request service opens a session once the user has granted the permission, and ends it before.
 * It starts a payment only within an open session.
 * Its payment screen answers unpaid, with a failure code, unless a test's own call to
 * setPays(true) has it pay.
 */
public class StoreApp {
    public static final int NOT_PAID = 9;

    private boolean permitted;
    private boolean pays;
    private IapResult permissionCallback;
    private IapResult paymentCallback;
    private HandShake session;

    public void setPays(boolean pays) {
        this.pays = pays;
    }

    /** What the store's permission screen does when the user agrees. */
    public void grantPermission() throws RemoteException {
        permitted = true;
        if (permissionCallback != null) {
            permissionCallback.onResult("{\"permission\":true}");
        }
    }

    /** What the store does when it ends the open session. */
    public void endSession() throws RemoteException {
        session.finish();
        session = null;
    }

    /**
     * What the store's payment screen does with the intent that the plugin started: it answers
     * for the request's identifier, paid when setPays(true) was called and unpaid otherwise.
     */
    public void finishPayment(Intent payment) throws Exception {
        String identifier = payment.getStringExtra("identifier");
        String txid = new String(payment.getByteArrayExtra("ticket"));
        if (pays) {
            paymentCallback.onResult(new JSONObject().put("method", payment.getStringExtra("method"))
                    .put("result", new JSONObject().put("code", "0000").put("message", "paid").put("txid", txid)
                    .put("receipt", Base64.getEncoder().encodeToString((identifier + ":" + txid).getBytes()))).toString());
        } else {
            paymentCallback.onResultWithCode(identifier, NOT_PAID, "not paid");
        }
    }

    public final IapRequest.IapRequestStub requestService = new IapRequest.IapRequestStub() {
        @Override
        public void sendRequest(String type, HandShake handShake, String callId, RequestData data) throws RemoteException {
            if (permitted && data != null && !data.getPackageName().isEmpty()) {
                handShake.sendToken(UUID.randomUUID().toString());
                handShake.start();
                session = handShake;
            } else {
                handShake.finish();
            }
        }

        @Override
        public String fetchString(String type) {
            return null;
        }

        @Override
        public Intent fetchIntent(String type, IapResult result, String callId) throws RemoteException {
            if (session == null) {
                throw new RemoteException("no open session");
            }
            paymentCallback = result;
            return new Intent("com.onestore.iap.PAYMENT").putExtra("method", callId)
                    .putExtra("ticket", Base64.getEncoder().encodeToString(("TX" + UUID.randomUUID()).getBytes()));
        }

        @Override
        public void sendCallbackRequest(String type, IapResult result, String callId, String data) {
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
    };

    public final SavingCallbackRequest.SavingCallbackStub savingCallbackService = new SavingCallbackRequest.SavingCallbackStub() {
        @Override
        public void setCallback(IapResult result) {
            permissionCallback = result;
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
    };
}
