/*
 * Shows a web page, whose address comes from a shared config field, inside this activity, with a
 * close control and a back key that steps through the page history. onCreate inflates the layout,
 * binds the views through initViews, installs a WebViewClient that only logs requests and key
 * events, enables JavaScript and page-fit settings, then loads the address.
 */
package com.torrora.android.sdk.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.torrora.android.sdk.resource.ResourceIds;
import com.torrora.android.sdk.model.RechargeConfig;

public class OfficialRechargeActivity extends FragmentActivity {

    /**
     * Tag for every Log.d call here, including those from the anonymous WebViewClient.
     */
    private String logTag = "OfficialRechargeActivity";

    private WebView webView;
    private FrameLayout closeButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResourceIds.layout.activity_official_recharge);
        // Must run before the client and settings setup below, because it assigns webView; calling
        // them first would throw a NullPointerException.
        initViews();

        // Read once at creation, so a later change to the static field does not affect a page that
        // is already open.
        String url = RechargeConfig.rechargeUrl;

        Log.d(logTag, "URL="+url);

        webView.setWebViewClient(new WebViewClient(){

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            // Loads the requested address into this same view and returns false, so links keep
            // opening inside the activity.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(logTag, "shouldOverrideUrlLoading");
                view.loadUrl(url);
                return false;
            }

            // Returning null lets the WebView fetch every resource itself; the override only logs
            // each address.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                Log.d(logTag, "shouldInterceptRequest");
                Log.d(logTag, "Url="+ url);
                return null;
            }

            // Only logs the event; the decision is left to the default implementation.
            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                Log.d(logTag, "shouldOverrideKeyEvent");
                Log.d(logTag, "keyEvent"+ event.toString());
                Log.d(logTag, "keyEvent"+ event);

                return super.shouldOverrideKeyEvent(view, event);
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setAllowFileAccess(true);
        // Wide viewport together with overview mode scales the page to fit the screen width.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.loadUrl(url);
    }

    /**
     * Looks up both views by resource id; the close control simply ends the activity.
     */
    public void initViews(){
        webView = findViewById(ResourceIds.id.web_view);
        closeButton = findViewById(ResourceIds.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * For example, after moving from page A to page B, the first back press shows A and returns
     * true, and the second finishes the activity; any other key, and the finishing case, return
     * false so default handling still applies.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();// 返回前一个页面
                return true;
            }else {
                finish();
            }

        }
        return false;
    }

}
