/*
 * Builds an MqttAndroidClient from Config's server URI and client id, hands it to MqttSimple to
 * connect and subscribe, and unregisters the client's service resources when the activity is
 * destroyed.
 */
package com.aldetia.artplatform.ui.utils.mqtt;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import org.eclipse.paho.android.service.MqttAndroidClient;

public class MainActivity extends AppCompatActivity {

  private MqttAndroidClient mqttAndroidClient;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mqttAndroidClient = new MqttAndroidClient(getApplicationContext(), Config.serverUri(), Config.clientId());

    MqttSimple mqttSimple = new MqttSimple(mqttAndroidClient);
    mqttSimple.test();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    mqttAndroidClient.unregisterResources();
  }
}
