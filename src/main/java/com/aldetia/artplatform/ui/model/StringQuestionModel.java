package com.aldetia.artplatform.ui.model;

public class StringQuestionModel {

    private String msg;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    @Override
    public String toString() {
        return "StringQuestionModel{" +
                "msg='" + msg + '\'' +
                '}';
    }
}
