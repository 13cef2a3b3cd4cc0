// Stand-in for com.zhangke.websocket (WebSocket manager library), which no registry serves:
// creates the default WebSocketManager and tells it when the network comes back.
package com.zhangke.websocket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class WebSocketHandler {

    private static WebSocketManager defaultManager;
    private static BroadcastReceiver networkReceiver;

    /**
     * Returns a new default manager for the setting; a previous default manager is disconnected.
     */
    public static synchronized WebSocketManager init(WebSocketSetting setting) {
        if (defaultManager != null) {
            defaultManager.destroy();
        }
        defaultManager = new WebSocketManager(setting);
        return defaultManager;
    }

    /**
     * Registers, once per process, a receiver that lets the default manager reconnect as soon as
     * a network is available (when its setting asks for that).
     */
    public static synchronized void registerNetworkChangedReceiver(Context context) {
        if (networkReceiver != null) {
            return;
        }
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
                WebSocketManager current;
                synchronized (WebSocketHandler.class) {
                    current = defaultManager;
                }
                if (info != null && info.isConnected() && current != null) {
                    current.onNetworkAvailable();
                }
            }
        };
        context.getApplicationContext().registerReceiver(networkReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
