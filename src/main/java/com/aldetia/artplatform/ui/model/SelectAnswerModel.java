package com.aldetia.artplatform.ui.model;

public class SelectAnswerModel {

    private int bId;
    private String isAnswer;
    private String msg;

    public int getbId() {
        return bId;
    }

    public void setbId(int bId) {
        this.bId = bId;
    }

    public String getIsAnswer() {
        return isAnswer;
    }

    public void setIsAnswer(String isAnswer) {
        this.isAnswer = isAnswer;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    @Override
    public String toString() {
        return "SelectAnswerModel{" +
                "bId=" + bId +
                ", isAnswer='" + isAnswer + '\'' +
                ", msg='" + msg + '\'' +
                '}';
    }
}
