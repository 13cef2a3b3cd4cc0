/*
 * Carries ten message fields on top of whatever BaseResult holds, as plain mutable properties:
 * each setter stores its argument unchanged and each getter returns it, with no checks,
 * conversions or call order required.
 */
package com.aldetia.artplatform.ui.result;

/**
 * With no constructor declared, a new instance starts with null strings and zero numbers until the
 * setters fill it.
 */
public class SocketReadMessageResult extends BaseResult {
    /**
     * audioUrl is the one field that toString leaves out, so it never appears in that text.
     */
    private String audioUrl;
    private int fromId;
    /**
     * opTime is the only long field, so it can hold values past the int limit of 2147483647 that
     * the other numeric fields cannot.
     */
    private long opTime;
    private int roomNum;
    private String showMsg;
    private String content;
    private String opCode;
    private int surplusNum;
    private String uuid;
    private int paperQuestionId;

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public int getSurplusNum() {
        return surplusNum;
    }

    public void setSurplusNum(int surplusNum) {
        this.surplusNum = surplusNum;
    }

    public int getPaperQuestionId() {
        return paperQuestionId;
    }

    public void setPaperQuestionId(int paperQuestionId) {
        this.paperQuestionId = paperQuestionId;
    }

    public String getOpCode() {
        return opCode;
    }

    public void setOpCode(String opCode) {
        this.opCode = opCode;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getFromId() {
        return fromId;
    }

    public void setFromId(int fromId) {
        this.fromId = fromId;
    }

    public long getOpTime() {
        return opTime;
    }

    public void setOpTime(long opTime) {
        this.opTime = opTime;
    }

    public int getRoomNum() {
        return roomNum;
    }

    public void setRoomNum(int roomNum) {
        this.roomNum = roomNum;
    }

    public String getShowMsg() {
        return showMsg;
    }

    public void setShowMsg(String showMsg) {
        this.showMsg = showMsg;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        // Strings are wrapped in single quotes and numbers are not; with only fromId set to 3, the
        // text begins SocketReadMessageResult{fromId=3, opTime=0, roomNum=0, showMsg='null', so an
        // unset string prints as 'null'.
        return "SocketReadMessageResult{" +
                "fromId=" + fromId +
                ", opTime=" + opTime +
                ", roomNum=" + roomNum +
                ", showMsg='" + showMsg + '\'' +
                ", content='" + content + '\'' +
                ", uuid='" + uuid + '\'' +
                ", opCode='" + opCode + '\'' +
                ", surplusNum=" + surplusNum +
                ", paperQuestionId=" + paperQuestionId +
                '}';
    }
}
