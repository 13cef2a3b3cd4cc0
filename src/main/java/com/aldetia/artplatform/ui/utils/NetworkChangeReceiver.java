package com.aldetia.artplatform.ui.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

/**
 * Registered by every BaseActivity for CONNECTIVITY_ACTION, and called once with a null intent
 * when the screen is created. Tells the user when the network is lost and when it is back; the
 * state is shared, so the many registered receivers report each change only once.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    /** null until the first check. */
    private static Boolean lastConnected;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null) {
            return;
        }
        boolean connected = isConnected(context);
        Boolean previous;
        synchronized (NetworkChangeReceiver.class) {
            previous = lastConnected;
            lastConnected = connected;
        }
        if (!connected) {
            if (previous == null || previous) {
                Toast.makeText(context.getApplicationContext(), "网络连接已断开，请检查网络设置", Toast.LENGTH_LONG).show();
            }
        } else if (previous != null && !previous) {
            Toast.makeText(context.getApplicationContext(), "网络已恢复", Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
