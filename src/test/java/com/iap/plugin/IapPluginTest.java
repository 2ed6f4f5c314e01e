/*
 * Drives IapPlugin through the permission, payment, session-end, timeout and install-dialog paths,
 * with the store package and its two bound services registered in the Robolectric package manager
 * and application shadows. Each test gets a fresh Host and a plain Activity from start, and stop
 * shuts down host.server. Outcomes from the shared callback pile up in results in arrival order.
 * awaitResults polls through Host.await until enough entries exist, so assertions index that list
 * by the order of the requests.
 */
package com.iap.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.billing.service.error.MetadataException;
import com.daltavik.tw.gp.Host;
import com.daltavik.tw.gp.MainActivity;
import com.iap.plugin.result.PaymentResult;
import com.jallevan.common.HandShake;
import com.jallevan.common.RequestData;
import com.jallevan.iap.IapRequest;
import com.jallevan.iap.IapResult;
import com.torrora.android.sdk.bean.QGOrderInfo;
import com.torrora.android.sdk.bean.QGRoleInfo;
import com.torrora.android.sdk.service.QuickGameSdkService;
import com.torrora.android.sdk.service.binder.PaymentBinder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.StoreApp;

/** The payment plugin and the store-plugin verify call, against the store app stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IapPluginTest {
    /**
     * Package name under which installStore registers both the request service and the saving
     * callback service.
     */
    private static final String SERVICE = "com.skt.skaf.OA00018282";
    /**
     * Each onResult or onFailure call adds one entry, so an entry's index is its position among
     * the callbacks of the test. JUnit builds a new test instance per test method, so the list
     * starts empty every time.
     */
    private final List<String> results = new ArrayList<>();
    /**
     * Supplies the request and saving callback binders for installStore, and is driven through
     * grantPermission, setPays, finishPayment and endSession.
     */
    private final StoreApp store = new StoreApp();
    private Host host;
    private Activity activity;

    @Before
    public void start() throws Exception {
        host = new Host();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stop() {
        host.server.stop();
    }

    /**
     * Registers a package with version code 1 in the shadow package manager so that it counts as
     * installed. withoutTheStoreTheInstallDialogAnswers uses this to install a second package
     * partway through.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = 1;
        shadowOf(host.app.getPackageManager()).installPackage(info);
    }

    /** Installs the store's payment service, with the request service given. */
    private void installStore(IapRequest.IapRequestStub requestService) {
        // The request service gets an intent filter for its action, so it can be resolved. Each
        // bind intent is then mapped, by its action and component, to the binder that bindService
        // hands back: the given request stub, or the store's saving callback service.
        install(SERVICE);
        ComponentName request = new ComponentName(SERVICE, "com.onestore.ipc.iap.RequestService");
        shadowOf(host.app.getPackageManager()).addServiceIfNotPresent(request);
        shadowOf(host.app.getPackageManager()).addIntentFilterForService(request,
                new IntentFilter("com.onestore.ipc.iap.RequestService.ACTION"));
        ComponentName saving = new ComponentName(SERVICE, "com.onestore.ipc.iap.SavingCallbackService");
        shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.onestore.ipc.iap.RequestService.ACTION").setComponent(request), request, requestService);
        shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.onestore.ipc.iap.SavingCallbackService.ACTION").setComponent(saving), saving,
                store.savingCallbackService);
    }

    /**
     * Turns both outcomes into strings of the form the assertions compare. A success becomes
     * "result <code>", and a failure becomes "<rescode> <resmsg>", for example "-1004 In
     * Progress".
     */
    private final IapPlugin.PaymentCallback callback = new IapPlugin.PaymentCallbackAdapter() {
        @Override
        protected void onResult(PaymentResult result) {
            paid = result;
            results.add("result " + result.code);
        }

        @Override
        public void onFailure(String reqId, String rescode, String resmsg) {
            results.add(rescode + " " + resmsg);
        }
    };
    /**
     * Last successful result. aPaidPaymentIsParsedAndVerifiedByTheSdkServer reads its storeResult
     * and later passes it to verifyOnestore.
     */
    private PaymentResult paid;

    /**
     * Always uses product id "gems_100" and name "Gems". The paid-payment test calls
     * requestPayment directly with an empty product id to get the -5000 failure.
     */
    private void request(IapPlugin plugin) {
        plugin.requestPayment("app-1", "gems_100", "Gems", "t1", "bp", callback);
    }

    /**
     * Returns the live list, so get(count - 1) is the entry that just arrived.
     */
    private List<String> awaitResults(int count) throws Exception {
        Host.await(() -> results.size() >= count);
        return results;
    }

    /**
     * Both modes create a plugin while the manifest metadata holds "iap:api_version". Once that
     * key is removed from the app's metaData, release creation must throw MetadataException. The
     * AssertionError is not caught by the MetadataException clause, so the test fails if create
     * returns.
     */
    @Test
    public void createChecksTheManifestsApiVersion() {
        assertNotNull(IapPlugin.create(activity, "development"));
        assertNotNull(IapPlugin.create(activity, "release"));
        shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName())
                .applicationInfo.metaData.remove("iap:api_version");
        try {
            IapPlugin.create(activity, "release");
            throw new AssertionError("created without iap:api_version");
        } catch (MetadataException expected) {
            // the version check stays in force
        }
    }

    /**
     * Without permission, the first request starts the permission activity. A second request made
     * while that flow is pending fails with -1004. Granting permission lets the first request go
     * on to the payment activity, whose "param" JSON carries the appid and product name and whose
     * ticket extra is non-empty. With the store not set to pay, finishing the payment yields "9
     * not paid".
     */
    @Test
    public void aSessionEndStartsThePermissionFlowThenTheUnpaidPaymentFails() throws Exception {
        installStore(store.requestService);
        IapPlugin plugin = IapPlugin.create(activity, "release");
        request(plugin);
        Intent permission = Host.await(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals("com.onestore.service.ACTION_PERMISSION_REQUEST_FOR_IAP", permission.getAction());
        request(plugin);
        assertEquals("-1004 In Progress", awaitResults(1).get(0));
        store.grantPermission();
        Intent payment = Host.await(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals("app-1", new JSONObject(payment.getStringExtra("param")).getString("appid"));
        assertEquals("R2Vtcw==", new JSONObject(payment.getStringExtra("param")).getString("product_name"));
        assertTrue(payment.getByteArrayExtra("ticket").length > 0);
        store.finishPayment(payment);
        assertEquals("9 not paid", awaitResults(2).get(1));
        // a session that ends is opened again for the next payment
        store.endSession();
        // Lets the main looper deliver the session end before the next request, which must then
        // open a new session to reach the payment activity.
        shadowOf(Looper.getMainLooper()).idle();
        request(plugin);
        store.finishPayment(Host.await(() -> shadowOf(activity).getNextStartedActivity()));
        assertEquals("9 not paid", awaitResults(3).get(2));
        // After exit, requestPayment throws IllegalStateException instead of reporting through the
        // callback.
        plugin.exit();
        try {
            request(plugin);
            throw new AssertionError("requested after exit");
        } catch (IllegalStateException expected) {
            // exit ends the plugin
        }
    }

    /**
     * Permission is granted and the store pays. The empty product id fails with -5000. Idling
     * afterwards shows that no second callback and no activity follow it. A valid request then
     * ends in result code "0000". The receipt Base64-decodes to colon-separated text whose second
     * field equals txid.
     */
    @Test
    public void aPaidPaymentIsParsedAndVerifiedByTheSdkServer() throws Exception {
        installStore(store.requestService);
        store.grantPermission();
        store.setPays(true);
        IapPlugin plugin = IapPlugin.create(activity, "development");
        plugin.requestPayment("app-1", "", "Gems", "t1", "bp", callback);
        assertEquals("[-5000 not defined]", awaitResults(1).toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        assertNull(shadowOf(activity).getNextStartedActivity());
        request(plugin);
        store.finishPayment(Host.await(() -> shadowOf(activity).getNextStartedActivity()));
        assertEquals("result 0000", awaitResults(2).get(1));
        assertEquals("0000", paid.storeResult.code);
        assertEquals(paid.storeResult.txid, new String(Base64.getDecoder().decode(paid.storeResult.receipt)).split(":")[1]);

        // The second half hands the paid result to the SDK service. It sets up MainActivity, logs
        // in, gets the PaymentBinder from onBind, and listens for the VERIFY_ONESTORE broadcast.
        Robolectric.buildActivity(MainActivity.class).setup();
        Host.login();
        PaymentBinder binder = (PaymentBinder) Robolectric.setupService(QuickGameSdkService.class)
                .onBind(new Intent(QuickGameSdkService.ACTION_PAYMENT));
        List<Intent> answers = new ArrayList<>();
        host.app.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                answers.add(intent);
            }
        }, new IntentFilter("com.torrora.android.sdk.VERIFY_ONESTORE"), android.content.Context.RECEIVER_NOT_EXPORTED);
        QGOrderInfo order = new QGOrderInfo();
        order.setGoodsId("gems_100");
        binder.payOrder(order, new QGRoleInfo());
        // payOrder fills in the server order number asynchronously, so the test waits for it
        // before verifyOnestore uses it.
        Host.await(order::getQkOrderNo);
        binder.verifyOnestore(order, order.getQkOrderNo(), paid, "app-1");
        assertTrue(Host.await(() -> answers.size() == 1));
        assertTrue(answers.get(0).getBooleanExtra("success", false));
    }

    /** A store service that answers a session with start alone, or not at all. */
    private static class SilentStore extends IapRequest.IapRequestStub {
        /**
         * When true, sendRequest calls only handShake.start(). When false, sendRequest does
         * nothing, so the plugin never hears back.
         */
        private final boolean startsWithoutToken;

        SilentStore(boolean startsWithoutToken) {
            this.startsWithoutToken = startsWithoutToken;
        }

        /**
         * Ignores type, callId and data; only the flag decides whether the handshake starts.
         */
        @Override
        public void sendRequest(String type, HandShake handShake, String callId, RequestData data) throws RemoteException {
            if (startsWithoutToken) {
                handShake.start();
            }
        }

        /**
         * The remaining calls return null or do nothing, so nothing beyond the handshake reaches
         * the plugin.
         */
        @Override
        public String fetchString(String type) {
            return null;
        }

        @Override
        public Intent fetchIntent(String type, IapResult result, String callId) {
            return null;
        }

        @Override
        public void sendCallbackRequest(String type, IapResult result, String callId, String data) {
        }

        /**
         * Returns the stub itself as the binder that bindService hands to the plugin.
         */
        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /**
     * With a store that never answers, the -1002 failure appears only after the paused main
     * looper's clock has moved 11 seconds. Calling installStore again maps the same bind intents
     * to the new stub. A store that starts the handshake without a token then fails with -1001.
     */
    @Test
    public void aServiceThatNeverAnswersTimesOutAndOneWithoutTokenFailsAuthentication() throws Exception {
        installStore(new SilentStore(false));
        request(IapPlugin.create(activity, "release"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals("-1002 Service not response.", awaitResults(1).get(0));
        installStore(new SilentStore(true));
        request(IapPlugin.create(activity, "release"));
        assertEquals("-1001 Service has not allowed.", awaitResults(2).get(1));
    }

    /**
     * Waits for the latest dialog and clicks the given button. The reset makes the next call wait
     * for a newly shown dialog instead of finding this one again.
     */
    private void answerInstallDialog(int button) throws Exception {
        AlertDialog dialog = Host.await(() -> (AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
        dialog.getButton(button).performClick();
        ShadowAlertDialog.reset();
    }

    /**
     * With no store installed, accepting the dialog fails with -3000 and opens a market link for
     * the installer package. Once that package is installed, accepting fails with -3002 and starts
     * an intent for that package. Declining fails with -3001.
     */
    @Test
    public void withoutTheStoreTheInstallDialogAnswers() throws Exception {
        IapPlugin plugin = IapPlugin.create(activity, "release");
        request(plugin);
        answerInstallDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("-3000 ONE store service is not installed.", awaitResults(1).get(0));
        assertEquals("market://details?id=com.skt.skaf.A000Z00040", shadowOf(host.app).getNextStartedActivity().getDataString());

        install("com.skt.skaf.A000Z00040");
        request(plugin);
        answerInstallDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("-3002 Trying to install ONE store service.", awaitResults(2).get(1));
        assertEquals("com.skt.skaf.A000Z00040", shadowOf(host.app).getNextStartedActivity().getPackage());

        List<Runnable> hits = new ArrayList<>();
        // Collects AsyncTask runnables without running them; the single entry afterwards shows
        // that the declined dialog queued exactly one task.
        ShadowPausedAsyncTask.overrideExecutor(hits::add);
        request(plugin);
        answerInstallDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("-3001 ONE store service install is not allowed by user.", awaitResults(3).get(2));
        assertEquals(1, hits.size());
    }
}
