/*
 * Relays each lifecycle event, activity result and permission result of this Unity activity to the
 * single SDKManager instance. On the way up (create, start, resume) the SDK call comes after the
 * superclass call, so the Unity activity is set up first. On the way down (pause, stop, destroy)
 * it comes before, while the activity is still intact.
 */
package com.daltavik.tw.gp;

import android.content.Intent;
import android.os.Bundle;

import com.daltavik.tw.gp.sdk.SDKManager;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity: it starts the SDKs once Unity's player holds it, and forwards its
 * lifecycle to SDKManager.
 */
public class MainActivity extends UnityPlayerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SDKManager.getInstance().Init();
    }

    @Override
    protected void onStart() {
        super.onStart();
        SDKManager.getInstance().onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SDKManager.getInstance().OnResume();
    }

    @Override
    protected void onPause() {
        // Called ahead of super.onPause so the SDK handles the pause before the superclass does.
        // onStop and onDestroy keep the same order.
        SDKManager.getInstance().OnPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        SDKManager.getInstance().OnStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        SDKManager.getInstance().OnDestory();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SDKManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SDKManager.getInstance().OnRequestPermissionResult(requestCode, permissions, grantResults);
    }
}
