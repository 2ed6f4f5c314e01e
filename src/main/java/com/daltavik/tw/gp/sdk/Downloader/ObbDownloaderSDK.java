package com.daltavik.tw.gp.sdk.Downloader;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Keeps the game's main expansion file, main.&lt;versionCode&gt;.&lt;packageName&gt;.obb in the app's
 * obb folder. A missing file is downloaded over HTTP into a ".part" file, so that a paused
 * download resumes where it stopped; it runs on Wi-Fi only unless cellular was allowed.
 */
public class ObbDownloaderSDK {
    private static final String TAG = "ObbDownloader";

    /** The file's address. On a device Google Play gives it; runs point it at a local server. */
    public static String downloadUrl = "";

    private final Activity activity;
    private boolean overCellular;
    private volatile boolean paused;
    private Thread download;
    private BroadcastReceiver networkReceiver;

    public ObbDownloaderSDK(Activity activity) {
        this.activity = activity;
    }

    /**
     * The name uses the installed versionCode: code 12 with package a.b gives main.12.a.b.obb. If
     * the package info can't be read, the code stays 0, so the name becomes main.0.a.b.obb.
     */
    private File obbFile() {
        int versionCode = 0;
        try {
            versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "no package info", e);
        }
        return new File(activity.getObbDir(), "main." + versionCode + "." + activity.getPackageName() + ".obb");
    }

    /**
     * Starts a download only while the finished file is missing; startDownload leaves a running or
     * paused download alone.
     */
    public void checkXAPKZipFiles_Export() {
        if (!obbFile().exists()) {
            startDownload();
        }
    }

    /** The file's path once it is there, "" before. */
    public String getObbFilePath_Export() {
        File file = obbFile();
        return file.exists() ? file.getAbsolutePath() : "";
    }

    /**
     * Lifts the Wi-Fi-only rule for the rest of this object's life and retries at once.
     */
    public void setFlagsDownloadOverCellular_Export() {
        overCellular = true;
        checkXAPKZipFiles_Export();
    }

    public void openWifiSetting_Export() {
        activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    /** true pauses the running download; false resumes it. */
    public void setDownloadState_Export(boolean pause) {
        // The flag is volatile, so the download thread sees a pause before its next buffer read.
        paused = pause;
        if (!pause) {
            checkXAPKZipFiles_Export();
        }
    }

    /** Follows the network while the game is in front, so a download that waits for Wi-Fi starts. */
    public void onStart() {
        // Every connectivity change retries; startDownload returns early while a thread runs, so
        // repeated events start nothing new. onStart and onStop must stay paired, because each
        // onStart makes a new receiver.
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                checkXAPKZipFiles_Export();
            }
        };
        activity.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void onStop() {
        if (networkReceiver != null) {
            activity.unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
    }

    /**
     * This is synchronized with resumedWhileClosing, so the alive check here and the thread's
     * decision to end can't interleave. A resume therefore never starts a second thread on the
     * same .part file.
     */
    private synchronized void startDownload() {
        // No address, a pause, or a thread still alive: there is nothing to start.
        if (downloadUrl.isEmpty() || paused || (download != null && download.isAlive())) {
            return;
        }
        if (activity.getObbDir() == null) {
            Log.e(TAG, "shared storage is not available for the expansion file");
            return;
        }
        NetworkInfo network = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        // No connected network, or a non-Wi-Fi one before cellular is allowed: wait, and the
        // network receiver retries later.
        if (network == null || !network.isConnected()
                || (!overCellular && network.getType() != ConnectivityManager.TYPE_WIFI)) {
            Log.d(TAG, "waiting for Wi-Fi to download the expansion file");
            return;
        }
        download = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop goes on while download stopped for a pause and a resume has come
                // meanwhile. startDownload saw this thread alive and returned, so this thread must
                // carry on by itself.
                while (download(obbFile()) && resumedWhileClosing()) {
                    Log.d(TAG, "resumed while the paused download was closing, so it goes on");
                }
            }
        });
        download.start();
    }

    /** True when a resume came while the download was stopping for a pause; else the thread ends. */
    private synchronized boolean resumedWhileClosing() {
        boolean resumed = !paused;
        if (!resumed) {
            download = null;
        }
        return resumed;
    }

    /** Returns true when the download stopped for a pause. */
    private boolean download(File target) {
        // Bytes go to .part and the file is renamed only once whole, so exists() on the target
        // means complete.
        File part = new File(target.getPath() + ".part");
        target.getParentFile().mkdirs();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
            // Asks for the bytes after those already kept: a .part of 1000 bytes sends
            // "bytes=1000-". An absent .part has length 0 and asks from the start.
            connection.setRequestProperty("Range", "bytes=" + part.length() + "-");
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("HTTP " + code);
            }
            boolean complete = false;
            InputStream in = connection.getInputStream();
            // Appends only on 206. A 200 carries the whole file, so the .part is written again
            // from its start.
            OutputStream out = new FileOutputStream(part, code == HttpURLConnection.HTTP_PARTIAL);
            try {
                byte[] buffer = new byte[8192];
                int n = 0;
                while (!paused && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                // Complete only when the stream ended; a pause leaves n at the count last read,
                // which is never -1.
                complete = n == -1;
            } finally {
                out.close();
                in.close();
            }
            if (complete && part.renameTo(target)) {
                Log.d(TAG, "expansion file ready: " + target);
            }
            return !complete;
        } catch (IOException e) {
            Log.e(TAG, "expansion file download failed", e);
            // A failure ends the thread; the next check retries from the length of the .part file.
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
