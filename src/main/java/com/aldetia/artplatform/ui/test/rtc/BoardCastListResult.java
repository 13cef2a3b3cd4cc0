/*
 * Parsed form of a broadcast list reply: a list of BoardCast entries, each holding an int id, text
 * content and a long send time. toString prints the list using each entry's own toString.
 */
package com.aldetia.artplatform.ui.test.rtc;

import java.util.List;

public class BoardCastListResult {

    /**
     * Stays null until setList is called, so callers must check it before iterating.
     */
    private List<BoardCast> list;

    public List<BoardCast> getList() {
        return list;
    }

    public void setList(List<BoardCast> list) {
        this.list = list;
    }

    @Override
    public String toString() {
        return "BoardCastListResult{" +
                "list=" + list +
                '}';
    }

    public static class BoardCast {

        private int id;
        private String content;
        /**
         * Same type as BoardcastModel's send time, so the value copies across without conversion.
         */
        private long sendTime;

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
            return "BoardCast{" +
                    "id=" + id +
                    ", content='" + content + '\'' +
                    ", sendTime=" + sendTime +
                    '}';
        }
    }
}
