/*
 * Shows a short debug Toast from any thread by handing the call to the main looper.
 */
package com.ck.commlib.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtils {

    /**
     * Shows a debug message as a Toast on the UI thread. isShow is the debug switch: false shows
     * nothing.
     */
    public static void ShowDebugToast(final Context context, final String msg, boolean isShow) {
        if (!isShow) {
            return;
        }
        // Even a main-thread caller sees the Toast only after the current task ends, which is why
        // the tests idle the looper before reading it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
