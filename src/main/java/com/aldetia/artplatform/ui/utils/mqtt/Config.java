/*
 * Builds MQTT connection settings from the exam held by the application singleton, reading it
 * afresh on each call so the values follow whatever exam is current. For example, group id G,
 * paper id 3, exam id 5 and MAC m give the client id G@@@3_5_m.
 */
package com.aldetia.artplatform.ui.utils.mqtt;

import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.utils.Tools;

/**
 * Every method goes through getMyExam().getMqtt(), so an exam with its MQTT settings must be
 * loaded before any of them is called.
 */
public class Config {

  //serverUri格式为 "tcp://${MQTT接入点}:1883"
  public static String serverUri() { return "tcp://" + MyApplication.getInstance().getMyExam().getMqtt().getNameSrvAddr() + ":1883"; }

  //clientId格式为 groupId@@@deviceId，这里deviceId由试卷ID、考试ID和MAC地址拼成
  public static String clientId() { return MyApplication.getInstance().getMyExam().getMqtt().getGroupId() + "@@@" + MyApplication.getInstance().getMyExam().getPaperId() + "_" + MyApplication.getInstance().getMyExam().getId() + "_" + Tools.getNewMac(); }

  //instanceId，用于拼接 userName
  public static String instanceId() { return MyApplication.getInstance().getMyExam().getMqtt().getInstanceId(); }
  //账号AccessKey， 用于鉴权
  public static String accessKey() { return MyApplication.getInstance().getMyExam().getMqtt().getAkEnv(); }
  //账号SecretKey，用于鉴权
  public static String secretKey() { return MyApplication.getInstance().getMyExam().getMqtt().getSkEnv(); }
  //所属的Topic
  public static String topic() { return MyApplication.getInstance().getMyExam().getMqtt().getTopicId(); }
}
