/*
 * Tests the expansion-file download that MainActivity starts, serving a 1 MiB seeded random file
 * from an ExpansionFileHost. The network type is faked through the ConnectivityManager shadow. The
 * download tests compare the finished file byte for byte with the served data, or check that no
 * path is exported yet. The static download URL is reset after each test so one test's server
 * address does not carry into the next.
 */
package com.daltavik.tw.gp.sdk.Downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.daltavik.tw.gp.Host;
import com.daltavik.tw.gp.MainActivity;
import com.daltavik.tw.gp.sdk.SDKManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.ExpansionFileHost;

/** The expansion file, checked at start-up and handled through SDKManager's exports. */
@RunWith(RobolectricTestRunner.class)
public class ObbDownloaderTest {
    private final byte[] file = new byte[1 << 20];
    private Host host;
    private ExpansionFileHost fileHost;

    @Before
    public void start() throws Exception {
        host = new Host();
        // Seed 1 makes the content the same on every run, and random bytes make a misplaced or
        // repeated chunk show up in the comparison.
        new Random(1).nextBytes(file);
        fileHost = new ExpansionFileHost(file);
        ObbDownloaderSDK.downloadUrl = fileHost.url();
    }

    @After
    public void stop() {
        fileHost.stop();
        host.server.stop();
        ObbDownloaderSDK.downloadUrl = "";
    }

    /**
     * Replaces the active network with a connected one of the given type, such as TYPE_WIFI or
     * TYPE_MOBILE.
     */
    private void network(int type) {
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void initDownloadsTheMissingFileOnWifi() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        Robolectric.buildActivity(MainActivity.class).setup();
        String path = Host.await(() -> SDKManager.getInstance().getObbFilePath_Export().isEmpty() ? null
                : SDKManager.getInstance().getObbFilePath_Export());
        // The finished file ends with main.1.com.daltavik.tw.gp.obb. The path is passed as the
        // failure message so a mismatch shows where the file actually landed.
        assertTrue(path, path.endsWith("/main.1.com.daltavik.tw.gp.obb"));
        assertArrayEquals(file, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void pauseKeepsWhatHasArrivedAndAResumeRightAfterAPauseFinishes() throws Exception {
        // On mobile data the start-up check does not download, so switching to Wi-Fi and sending
        // the connectivity broadcast is what starts it.
        network(ConnectivityManager.TYPE_MOBILE);
        Robolectric.buildActivity(MainActivity.class).setup();
        // the download starts when Wi-Fi comes, after the slow start-up
        network(ConnectivityManager.TYPE_WIFI);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Data is written to a .part file first, so its length shows progress before the final
        // file exists.
        File part = new File(host.app.getObbDir(), "main.1.com.daltavik.tw.gp.obb.part");
        Host.await(() -> part.length() > 0);
        // Passing true pauses the download. Two reads 200 ms apart must then match, and the kept
        // size must be short of the whole file.
        SDKManager.getInstance().setDownloadState_Export(true);
        Thread.sleep(200);
        long kept = part.length();
        Thread.sleep(200);
        assertEquals(kept, part.length());
        assertTrue(kept < file.length);
        SDKManager.getInstance().setDownloadState_Export(false);
        // a resume right after a pause, while the paused download may still be closing
        Host.await(() -> part.length() > kept);
        // The immediate pause and resume must still end in a complete file identical to the served
        // one.
        SDKManager.getInstance().setDownloadState_Export(true);
        SDKManager.getInstance().setDownloadState_Export(false);
        String path = Host.await(() -> SDKManager.getInstance().getObbFilePath_Export().isEmpty() ? null
                : SDKManager.getInstance().getObbFilePath_Export());
        assertArrayEquals(file, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void cellularWaitsUntilAllowed() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Over cellular nothing is downloaded within 300 ms, so no path is exported until
        // setFlagsDownloadOverCellular_Export allows it.
        Thread.sleep(300);
        assertEquals("", SDKManager.getInstance().getObbFilePath_Export());
        SDKManager.getInstance().setFlagsDownloadOverCellular_Export();
        assertTrue(Host.await(() -> !SDKManager.getInstance().getObbFilePath_Export().isEmpty()));
    }

    @Test
    public void wifiSettingsOpen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The export opens Android's Wi-Fi settings screen from the current activity.
        SDKManager.getInstance().openWifiSetting_Export();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
