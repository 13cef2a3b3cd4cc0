package com.aldetia.artplatform.ui.utils;

/**
 * Receives the text of messages that arrive through MqttService.
 */
public interface IGetMessageCallBack {

    void setMessage(String message);
}
