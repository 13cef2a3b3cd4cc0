package com.aldetia.artplatform.ui.utils;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binding to MqttService; the connection lasts while the screen stays bound.
 */
public class MyServiceConnection implements ServiceConnection {

    private MqttService mqttService;

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mqttService = ((MqttService.MqttBinder) service).getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mqttService = null;
    }
}
