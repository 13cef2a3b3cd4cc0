package com.aldetia.artplatform.ui.utils;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.utils.mqtt.Config;
import com.aldetia.artplatform.ui.utils.mqtt.MqttSimple;

import org.eclipse.paho.android.service.MqttAndroidClient;

/**
 * Bound service that keeps the exam's MQTT connection (MqttSimple over paho's MqttAndroidClient)
 * for as long as a screen is bound. It connects only when the held exam carries an MQTT setting.
 * Needs paho's org.eclipse.paho.android.service.MqttService in the manifest as well.
 */
public class MqttService extends Service {

    private MqttAndroidClient client;

    public class MqttBinder extends Binder {
        public MqttService getService() {
            return MqttService.this;
        }
    }

    private final MqttBinder binder = new MqttBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        if (!hasMqttSetting()) {
            Log.w("MqttService", "No MQTT setting in the current exam; not connecting");
            return;
        }
        try {
            client = new MqttAndroidClient(getApplicationContext(), Config.serverUri(), Config.clientId());
            new MqttSimple(client).test();
        } catch (RuntimeException e) {
            Log.e("MqttService", "MQTT connect failed", e);
            client = null;
        }
    }

    private static boolean hasMqttSetting() {
        MyApplication application = MyApplication.getInstance();
        return application != null
                && application.getMyExam() != null
                && application.getMyExam().getMqtt() != null
                && application.getMyExam().getMqtt().getNameSrvAddr() != null
                && !application.getMyExam().getMqtt().getNameSrvAddr().trim().isEmpty();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        if (client != null) {
            try {
                client.unregisterResources();
                client.close();
            } catch (RuntimeException e) {
                Log.w("MqttService", "MQTT close failed", e);
            }
            client = null;
        }
        super.onDestroy();
    }
}
