/*
 * Holds a boolean code with a string data and message, and extends nothing, so it shares no fields
 * with the BaseResult subclasses.
 */
package com.aldetia.artplatform.ui.result;

public class ResultV2 {

    /**
     * Reads false until setCode is called; the getter uses the get prefix rather than is.
     */
    private boolean code;
    private String data;
    private String message;

    public boolean getCode() {
        return code;
    }

    public void setCode(boolean code) {
        this.code = code;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "ResultV2{" +
                "code=" + code +
                ", data='" + data + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
