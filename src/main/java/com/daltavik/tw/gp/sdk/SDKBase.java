/*
 * Stores the Activity that the SDK wrappers pass into their SDK calls.
 */
package com.daltavik.tw.gp.sdk;

import android.app.Activity;

public class SDKBase {
    protected static final String TAG = "Unity";
    protected Activity _activity;

    protected SDKBase(Activity activity) {
        _activity = activity;
    }
}
