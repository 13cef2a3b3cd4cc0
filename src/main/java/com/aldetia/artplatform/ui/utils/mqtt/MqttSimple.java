/*
 * Connects an MQTT client to the exam's broker, subscribes to two exam-specific topics and acts on
 * incoming JSON commands on the current screen. test() must be called first: it installs the
 * callback, builds signed credentials from Config and connects. Both a successful connect and
 * every completed connection lead to subscribeToTopic(), which retries 10 seconds after each
 * failure through the shared mTimer/mTimerTask pair. Incoming messages are parsed with Gson,
 * deduplicated by uuid against the static uuidList, dispatched to TestBGActivity or LiveActivity
 * when one is on top, and acknowledged through WebSocketService.sendMessage.
 */
package com.aldetia.artplatform.ui.utils.mqtt;

import android.util.Log;

import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.exam.WebSocketService;
import com.aldetia.artplatform.ui.result.SocketReadMessageResult;
import com.aldetia.artplatform.ui.test.LiveActivity;
import com.aldetia.artplatform.ui.test.TestBGActivity;
import com.aldetia.artplatform.ui.utils.MyActivityManager;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MqttSimple {

  private MqttAndroidClient mqttAndroidClient;
  /**
   * Built when the instance is constructed, from the exam loaded at that moment; base topic T and
   * paper id 7 give T/exam_7.
   */
  private String topic1 = Config.topic() + "/" + "exam_" + MyApplication.getInstance().getMyExam().getPaperId();
  /**
   * Same base topic with usersign_ and the exam id, so exam id 12 gives T/usersign_12.
   */
  private String topic2 = Config.topic() + "/" + "usersign_" + MyApplication.getInstance().getMyExam().getId();
  /**
   * Static, so uuids handled by any instance are remembered across instances; a uuid is added only
   * after its command was acted on.
   */
  public static ArrayList uuidList = new ArrayList();

  public MqttSimple(MqttAndroidClient client) {
    this.mqttAndroidClient = client;
  }

  /**
   * Must run once after construction; the callback is set before connect so events arising from
   * the connection reach it.
   */
  public void test() {
    System.out.println("------------topic 1 is " + topic1);
    System.out.println("------------topic 2 is " + topic2);
    mqttAndroidClient.setCallback(new MqttCallbackExtended() {
      // Called after each completed connection, including automatic reconnects, so the
      // subscriptions are requested again each time.
      @Override
      public void connectComplete(boolean reconnect, String serverURI) {
        //连接成功
        subscribeToTopic();
      }

      @Override
      public void connectionLost(Throwable cause) {
        //连接断开，一般情况下客户端无需处理重连， 客户端已经具有重连机制
        Log.e("close", "connectionLost", cause);
        if (mqttAndroidClient == null && mqttAndroidClient.isConnected()) {
          reconnection();
        }
      }

      @Override
      public void messageArrived(String topic, MqttMessage message) throws Exception {
        // Payload bytes are decoded with the platform default charset before Gson parsing.
        String messageStr = new String(message.getPayload());
        Log.w("messageArrived", messageStr);
        Gson gson = new Gson();
        SocketReadMessageResult socketReadMessageResult = gson.fromJson(messageStr, SocketReadMessageResult.class);
        // A non-null showMsg selects the paper-result branch; otherwise only the two camera switch
        // commands are handled.
        if (socketReadMessageResult.getShowMsg() != null) {
          if (socketReadMessageResult.getOpCode().equalsIgnoreCase(WebSocketService.YH_PAPER_GOOD) || socketReadMessageResult.getOpCode().equalsIgnoreCase(WebSocketService.YH_PAPER_ERR)) {
            //已处理过的消息不再重复处理
            boolean isDo = true;
            // Case-insensitive linear scan; a uuid already in the list makes isDo false and the
            // paper message is skipped.
            for (int i = 0; i < uuidList.size(); i++) {
              if (((String) uuidList.get(i)).equalsIgnoreCase(socketReadMessageResult.getUuid())) {
                isDo = false;
                break;
              }
            }
            if (isDo) {
              // Only acted on while TestBGActivity is the current activity; otherwise the uuid is
              // not recorded, so a later redelivery is processed again.
              if (MyActivityManager.getInstance().getCurrentActivity().getClass().equals(TestBGActivity.class)) {
                ((TestBGActivity) MyActivityManager.getInstance().getCurrentActivity()).closeTestWaitDialog();
                if (socketReadMessageResult.getOpCode().equalsIgnoreCase(WebSocketService.YH_PAPER_GOOD)) {
                  // The uuid is recorded and MESSAGE_DONE sent only when closeTakePhotoDelete
                  // returns true; a false result leaves the message unrecorded.
                  if(((TestBGActivity) MyActivityManager.getInstance().getCurrentActivity()).closeTakePhotoDelete(socketReadMessageResult.getContent(), socketReadMessageResult.getAudioUrl())){
                    ((TestBGActivity) MyActivityManager.getInstance().getCurrentActivity()).showSocketPaperGoodDialog(socketReadMessageResult.getContent());
                    uuidList.add(socketReadMessageResult.getUuid());
                    WebSocketService.sendMessage(WebSocketService.MESSAGE_DONE, socketReadMessageResult.getUuid(), null, -1);
                  }
                } else if (socketReadMessageResult.getOpCode().equalsIgnoreCase(WebSocketService.YH_PAPER_ERR)) {
                  if(((TestBGActivity) MyActivityManager.getInstance().getCurrentActivity()).openTakePhotoDelete(socketReadMessageResult.getContent(), socketReadMessageResult.getAudioUrl())){
                    ((TestBGActivity) MyActivityManager.getInstance().getCurrentActivity()).showSocketPaperErrorDialog(socketReadMessageResult.getContent());
                    uuidList.add(socketReadMessageResult.getUuid());
                    WebSocketService.sendMessage(WebSocketService.MESSAGE_DONE, socketReadMessageResult.getUuid(), null, -1);
                  }
                }
              }
              // Sent with an empty uuid for every paper message whose uuid was not yet in the
              // list, whatever happened above.
              WebSocketService.sendMessage(WebSocketService.SURE_RESULT_MSG_ERROR, "", null, -1);
            }
          }
        }else{
          if( socketReadMessageResult.getOpCode().equalsIgnoreCase(WebSocketService.CAMERA_BACK) || socketReadMessageResult.getOpCode().equalsIgnoreCase(WebSocketService.CAMERA_FRONT) ){
            //已处理过的消息不再重复处理
            boolean isDo = true;
            for (int i = 0; i < uuidList.size(); i++) {
              if (((String) uuidList.get(i)).equalsIgnoreCase(socketReadMessageResult.getUuid())) {
                isDo = false;
                break;
              }
            }
            if (isDo) {
              // Camera commands act only when LiveActivity is on top, passing camera_back or
              // camera_front to it.
              if (MyActivityManager.getInstance().getCurrentActivity().getClass().equals(com.aldetia.artplatform.ui.test.LiveActivity.class)) {
                if (socketReadMessageResult.getOpCode().equalsIgnoreCase(WebSocketService.CAMERA_BACK)) {
                  ((LiveActivity) MyActivityManager.getInstance().getCurrentActivity()).onCameraChangeCallback("camera_back");
                  uuidList.add(socketReadMessageResult.getUuid());
                  WebSocketService.sendMessage(WebSocketService.MESSAGE_DONE, socketReadMessageResult.getUuid(), null, -1);
                } else if (socketReadMessageResult.getOpCode().equalsIgnoreCase(WebSocketService.CAMERA_FRONT)) {
                  ((LiveActivity) MyActivityManager.getInstance().getCurrentActivity()).onCameraChangeCallback("camera_front");
                  uuidList.add(socketReadMessageResult.getUuid());
                  WebSocketService.sendMessage(WebSocketService.MESSAGE_DONE, socketReadMessageResult.getUuid(), null, -1);
                }
              }
            }
            // Sent for every camera command, duplicates included, with the message's uuid.
            WebSocketService.sendMessage(WebSocketService.SURE_RESULT_MSG_ERROR, socketReadMessageResult.getUuid(), null, -1);
          }
        }
      }

      @Override
      public void deliveryComplete(IMqttDeliveryToken token) {
        //消息投递完成后触发
      }
    });
    MqttConnectOptions options = new MqttConnectOptions();
    options.setConnectionTimeout(30);     //超时时间，单位：秒
    options.setKeepAliveInterval(20);     //心跳时间，单位：秒
    options.setAutomaticReconnect(true); //自动重连
    //不清除session，重连后保留订阅关系
    options.setCleanSession(false);
    // If anything here throws, the error is logged and connect still runs with whatever
    // credentials were set before the failure.
    try {
      //mqtt 服务端根据这个用户名密码来校验权限
      options.setUserName("Signature" + "|" + Config.accessKey() + "|" + Config.instanceId());
      // Password is the Base64 HMAC-SHA1 signature of Config.clientId() keyed by the secret key.
      options.setPassword(MQTTTool.macSignature(Config.clientId(), Config.secretKey()).toCharArray());
    } catch (Exception e) {
      Log.e("exception", "setPassword", e);
    }
    try {
      // Asynchronous: the listener reports the outcome later; onSuccess subscribes, while
      // onFailure only logs, so no retry starts from here.
      mqttAndroidClient.connect(options, null, new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
          //连接成功
          Log.w("connect", "onSuccess");
          subscribeToTopic();
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
          //连接失败
          Log.e("connect", "onFailure", exception);
        }
      });
    } catch (MqttException e) {
      Log.e("connect", "exception", e);
    }
  }

  /**
   * Subscribes to both topics at QoS 1 in one request; success cancels any pending retry, and each
   * failure cancels the previous timer before scheduling a new attempt 10 s later.
   */
  public void subscribeToTopic() {
    try {
      String[] topicStr = {topic1, topic2};
      int[] qos = {1, 1};
      mqttAndroidClient.subscribe(topicStr, qos, null, new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
          Log.w("subscribe", "success");
          // Clears a retry left over from an earlier failure so it does not subscribe again.
          if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
          }
          if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
          }
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
          //订阅失败，10秒后重试
          if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
          }
          if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
          }
          // A fresh Timer is needed because a cancelled java.util.Timer cannot schedule new tasks.
          mTimer = new Timer();
          mTimerTask = new TimerTask() {
            @Override
            public void run() {
              subscribeToTopic();
            }
          };
          // Runs subscribeToTopic() on the Timer's own thread after 10000 ms.
          mTimer.schedule(mTimerTask, 10000);
          Log.e("subscribe", "failed", exception);
        }
      });
    } catch (MqttException e) {
      Log.e("subscribe", "exception", e);
    }
  }

  //关闭后重新连接
  public void reconnection() {
    try {
      // Closes the client and then connects with default options rather than those built in
      // test().
      mqttAndroidClient.close();
      mqttAndroidClient.connect();
    } catch (MqttException e) {
      e.printStackTrace();
    }
  }


  /**
   * Publishes the fixed payload msg_test to the base topic from Config, not to either subscribed
   * sub-topic; the result is only logged.
   */
  public void publishMessage() {
    try {
      MqttMessage message = new MqttMessage();
      message.setPayload("msg_test".getBytes());
      //推送到所属Topic下
      mqttAndroidClient.publish(Config.topic(), message, null, new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
          Log.w("publish", "success:msg_test");
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
          //发布失败
          Log.w("publish", "failed:msg_test");
        }
      });
    } catch (MqttException e) {
      Log.e("publish", "exception", e);
    }
  }

  /**
   * Shared by both subscribe listeners to hold the pending retry; null when none is scheduled.
   */
  Timer mTimer;
  TimerTask mTimerTask;
}
