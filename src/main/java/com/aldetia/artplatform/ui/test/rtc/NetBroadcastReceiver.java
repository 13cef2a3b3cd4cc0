/*
 * Turns each matching broadcast into one boolean call on the single listener, computed from the
 * active network the ConnectivityManager reports.
 */
package com.aldetia.artplatform.ui.test.rtc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Registered at runtime for CONNECTIVITY_ACTION; tells the listener whether a network is
 * connected after each change.
 */
public class NetBroadcastReceiver extends BroadcastReceiver {
    /**
     * One listener at a time; a new one replaces the old, and with none set, broadcasts are
     * dropped.
     */
    private NetConnectedListener netConnectedListener;

    public void setNetConnectedListener(NetConnectedListener listener) {
        netConnectedListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())
                || netConnectedListener == null) {
            return;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No service or no active network leaves info null, and the listener then hears false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        netConnectedListener.netContent(info != null && info.isConnected());
    }

    public interface NetConnectedListener {
        void netContent(boolean isConected);
    }
}
