/*
 * A volatile static flag, so the receiver's writes are seen by any thread that calls isAvailable.
 */
package com.Fenvovex.ampunbangjago;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Declared in the manifest for CONNECTIVITY_CHANGE; keeps the last state it was told, so that
 * isAvailable needs no Context. The network counts as available until told otherwise.
 */
public class ConnectivityChecker extends BroadcastReceiver {
    private static volatile boolean available = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra counts as connected, so the flag turns false only when a broadcast
        // reports no connectivity at all.
        available = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
    }

    public static boolean isAvailable() {
        return available;
    }
}
