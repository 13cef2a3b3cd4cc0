package com.aldetia.artplatform.ui.model;

public class WebSocketModel {

    private String appVer;
    private String deviceName;
    private String deviceSys;
    private String deviceSysVer;
    private long fromId;
    private int upLink;
    private int downLink;
    private int roomNum;
    private long userSignId;
    private int cpu;
    private String opCode;
    private int battery;
    private double memory;
    private long opTime;
    private String content;
    private long paperQuestionId;
    private long questionId;
    private int questionIndex;
    private String jsonVal;

    public String getAppVer() {
        return appVer;
    }

    public void setAppVer(String appVer) {
        this.appVer = appVer;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceSys() {
        return deviceSys;
    }

    public void setDeviceSys(String deviceSys) {
        this.deviceSys = deviceSys;
    }

    public String getDeviceSysVer() {
        return deviceSysVer;
    }

    public void setDeviceSysVer(String deviceSysVer) {
        this.deviceSysVer = deviceSysVer;
    }

    public long getFromId() {
        return fromId;
    }

    public void setFromId(long fromId) {
        this.fromId = fromId;
    }

    public int getUpLink() {
        return upLink;
    }

    public void setUpLink(int upLink) {
        this.upLink = upLink;
    }

    public int getDownLink() {
        return downLink;
    }

    public void setDownLink(int downLink) {
        this.downLink = downLink;
    }

    public int getRoomNum() {
        return roomNum;
    }

    public void setRoomNum(int roomNum) {
        this.roomNum = roomNum;
    }

    public long getUserSignId() {
        return userSignId;
    }

    public void setUserSignId(long userSignId) {
        this.userSignId = userSignId;
    }

    public int getCpu() {
        return cpu;
    }

    public void setCpu(int cpu) {
        this.cpu = cpu;
    }

    public String getOpCode() {
        return opCode;
    }

    public void setOpCode(String opCode) {
        this.opCode = opCode;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public double getMemory() {
        return memory;
    }

    public void setMemory(double memory) {
        this.memory = memory;
    }

    public long getOpTime() {
        return opTime;
    }

    public void setOpTime(long opTime) {
        this.opTime = opTime;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getPaperQuestionId() {
        return paperQuestionId;
    }

    public void setPaperQuestionId(long paperQuestionId) {
        this.paperQuestionId = paperQuestionId;
    }

    public long getQuestionId() {
        return questionId;
    }

    public void setQuestionId(long questionId) {
        this.questionId = questionId;
    }

    public int getQuestionIndex() {
        return questionIndex;
    }

    public void setQuestionIndex(int questionIndex) {
        this.questionIndex = questionIndex;
    }

    public String getJsonVal() {
        return jsonVal;
    }

    public void setJsonVal(String jsonVal) {
        this.jsonVal = jsonVal;
    }

    @Override
    public String toString() {
        return "WebSocketModel{" +
                "appVer='" + appVer + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", deviceSys='" + deviceSys + '\'' +
                ", deviceSysVer='" + deviceSysVer + '\'' +
                ", fromId=" + fromId +
                ", upLink=" + upLink +
                ", downLink=" + downLink +
                ", roomNum=" + roomNum +
                ", userSignId=" + userSignId +
                ", cpu=" + cpu +
                ", opCode='" + opCode + '\'' +
                ", battery=" + battery +
                ", memory=" + memory +
                ", opTime=" + opTime +
                ", content='" + content + '\'' +
                ", paperQuestionId=" + paperQuestionId +
                ", questionId=" + questionId +
                ", questionIndex=" + questionIndex +
                ", jsonVal='" + jsonVal + '\'' +
                '}';
    }
}
