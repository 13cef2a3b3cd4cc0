/*
 * Plain holder of an int code and a String data, each stored and returned as given, with a
 * toString that quotes data.
 */
package com.aldetia.artplatform.ui.test.rtc;

public class QRDetectResult {

    private int code;
    private String data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "QRDetectResult{" +
                "code=" + code +
                ", data='" + data + '\'' +
                '}';
    }
}
