/*
 * Shows a two-button alert with fixed Korean text, one wording for each public method, and wires
 * the positive and negative buttons to the caller's listeners. The dialog is built and shown
 * inside a task posted to the main looper, so callers on any thread may use it. The dialog appears
 * only after the call has returned.
 */
package com.iap.plugin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

/**
 * Only static methods are used here; the class is never instantiated.
 */
abstract class DialogHelper {
    public static void showProductQueryInstallDialog(final Context context,
                                                     final DialogInterface.OnClickListener okOnClickListener,
                                                     final DialogInterface.OnClickListener cancelOnClickListener) {
        final String msg = "상품 조회를 위해 서비스 모듈\n설치가 필요합니다.\n설치하시겠습니까?\n(접속환경에 따라 데이터 요금이\n발생할 수 있습니다.)";
        showDialog(context, msg, okOnClickListener, cancelOnClickListener);
    }

    public static void showPurchaseInstallDialog(final Context context,
                                                 final DialogInterface.OnClickListener okOnClickListener,
                                                 final DialogInterface.OnClickListener cancelOnClickListener) {
        final String msg = "상품 구매를 위해 서비스 모듈\n설치가 필요합니다.\n설치하시겠습니까?\n(접속환경에 따라 데이터 요금이\n발생할 수 있습니다.)";
        showDialog(context, msg, okOnClickListener, cancelOnClickListener);
    }

    private static void showDialog(final Context context, final String message,
                                   final DialogInterface.OnClickListener okOnClickListener,
                                   final DialogInterface.OnClickListener cancelOnClickListener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final AlertDialog dialog = new AlertDialog.Builder(context)
                        .setTitle("알림")
                        .setMessage(message)
                        .setPositiveButton("예", okOnClickListener)
                        .setNegativeButton("아니오", cancelOnClickListener).create();
                // Back press and outside taps can't dismiss it, so the outcome comes only from a
                // button and its listener.
                dialog.setCancelable(false);
                dialog.show();
            }
        });
    }
}
