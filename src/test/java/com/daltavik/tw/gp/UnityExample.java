/*
 * Runs one scripted Unity session from start-up to logout and prints what each step produced,
 * ending with every Unity message in order. Host fakes the server and the service bindings, and an
 * ExpansionFileHost serves a 64 KiB expansion file. Wi-Fi is reported as connected so that file
 * can download during start-up.
 */
package com.daltavik.tw.gp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.daltavik.tw.gp.sdk.Downloader.ObbDownloaderSDK;
import com.daltavik.tw.gp.sdk.SDKManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.ExpansionFileHost;

/**
 * Plays Unity's part: starts MainActivity against the stand-in hosts and calls SDKManager as
 * Unity's C# does, then prints every message sent back to Unity. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    @Test
    public void run() throws Exception {
        Host host = new Host();
        ExpansionFileHost obbHost = new ExpansionFileHost(new byte[64 * 1024]);
        ObbDownloaderSDK.downloadUrl = obbHost.url();
        // Reporting Wi-Fi as up before the activity starts lets the expansion download begin
        // without first allowing cellular data.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SDKManager sdk = SDKManager.getInstance();

        Host.login();
        sdk.SendRoleInfo("{\"type\":\"2\",\"playerid\":\"r1\",\"playername\":\"Ichigo\",\"viplevel\":\"3\","
                + "\"serverid\":\"s1\",\"gangname\":\"Gotei\"}");
        sdk.Pay("{\"productName\":\"Gems\",\"orderId\":\"game-1\",\"price\":\"4.99\",\"goodsId\":\"gems_100\","
                + "\"roleId\":\"r1\",\"roleName\":\"Ichigo\",\"roleLevel\":\"3\",\"serviceName\":\"s1\","
                + "\"vipLevel\":\"3\",\"partyName\":\"Gotei\"}", "extras");
        // Pay ends by launching Google Play's purchase screen through an IntentSender, which
        // Robolectric records instead of showing.
        Host.await(() -> shadowOf(activity).getLastIntentSenderRequest());
        System.out.println("Pay opened Google Play's purchase screen: " + (shadowOf(activity).getLastIntentSenderRequest() != null));
        sdk.ShowCenter();
        System.out.println("ShowCenter opened " + shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName());
        sdk.CallFacebookShare("s1", "r1");
        // Polls the started-for-result queue, dropping each entry that is not a chooser, until the
        // share chooser turns up.
        Intent chooser = Host.await(() -> {
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            return started != null && Intent.ACTION_CHOOSER.equals(started.intent.getAction()) ? started.intent : null;
        });
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println("CallFacebookShare shares " + send.getStringExtra(Intent.EXTRA_TEXT));
        // RESULT_OK for request 10002 makes the app report the share; together with the two role
        // reports, that gives the three awaited below.
        shadowOf(activity).callOnActivityResult(10002, Activity.RESULT_OK, null);
        Host.await(() -> host.server.reports.size() >= 3);
        for (Object report : host.server.reports) {
            System.out.println("the SDK server got: " + report);
        }
        sdk.SDKOpenIMChat("s1", "Ichigo", "r1", "30", "3");
        sdk.SetFirebaseToken("firebase-token");
        // Waits until the download has finished and a path is exported; an empty string means the
        // file is not ready yet.
        System.out.println("expansion file: " + Host.await(() -> sdk.getObbFilePath_Export().isEmpty() ? null
                : sdk.getObbFilePath_Export()));
        sdk.Logout();

        for (String message : Host.unityMessages()) {
            System.out.println("UnitySendMessage " + message);
        }
        obbHost.stop();
        host.server.stop();
    }
}
