/*
 * Mutable broadcast message for BoardcastListAdapter, built with all three fields at once. The
 * adapter shows content and formats sendTime, but never displays id.
 */
package com.aldetia.artplatform.ui.test.rtc;

public class BoardcastModel {

    private int id;
    private String content;
    /**
     * The adapter reads this as milliseconds since the epoch through new Date.
     */
    private long sendTime;

    public BoardcastModel(int id, String content, long sendTime) {
        this.id = id;
        this.content = content;
        this.sendTime = sendTime;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    @Override
    public String toString() {
        return "BoardcastModel{" +
                "id=" + id +
                ", content='" + content + '\'' +
                ", sendTime=" + sendTime +
                '}';
    }
}
