package com.aldetia.artplatform.ui.model;

public class PayModel {

    private String channel;
    private String payData;
    private String payNum;

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getPayData() {
        return payData;
    }

    public void setPayData(String payData) {
        this.payData = payData;
    }

    public String getPayNum() {
        return payNum;
    }

    public void setPayNum(String payNum) {
        this.payNum = payNum;
    }

    @Override
    public String toString() {
        return "PayModel{" +
                "channel='" + channel + '\'' +
                ", payData='" + payData + '\'' +
                ", payNum='" + payNum + '\'' +
                '}';
    }
}
