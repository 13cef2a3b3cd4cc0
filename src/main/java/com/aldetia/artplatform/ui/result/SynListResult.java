/*
 * Wraps a list of Syn records on top of BaseResult; the outer object only stores and prints that
 * list, and each Syn only stores and prints its own six text and count fields, with no checks or
 * derived values.
 */
package com.aldetia.artplatform.ui.result;

import java.util.List;

public class SynListResult extends BaseResult {

    /**
     * Null until setData runs; toString then prints data=null.
     */
    private List<Syn> data;

    /**
     * Returns the stored list itself, not a copy, so changes a caller makes to it show up here
     * too.
     */
    public List<Syn> getData() {
        return data;
    }

    public void setData(List<Syn> data) {
        this.data = data;
    }

    @Override
    public String toString() {
        // The standard List implementations print each element through Syn.toString, giving text
        // such as data=[Syn{deviceName='…', …}].
        return "SynListResult{" +
                "data=" + data +
                '}';
    }

    /**
     * Syn is an inner class rather than static, so code creating one directly needs an enclosing
     * SynListResult, as in outer.new Syn().
     */
    public class Syn {
        private String deviceName;
        /**
         * Nothing ties answerNum to totalNum; any int values, including negatives or answerNum
         * above totalNum, are stored as given.
         */
        private int totalNum;
        private int answerNum;
        private String appOpDateVal;
        private String fileUrl;
        private String paperUrl;

        public String getPaperUrl() {
            return paperUrl;
        }

        public void setPaperUrl(String paperUrl) {
            this.paperUrl = paperUrl;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public void setDeviceName(String deviceName) {
            this.deviceName = deviceName;
        }

        public int getTotalNum() {
            return totalNum;
        }

        public void setTotalNum(int totalNum) {
            this.totalNum = totalNum;
        }

        public int getAnswerNum() {
            return answerNum;
        }

        public void setAnswerNum(int answerNum) {
            this.answerNum = answerNum;
        }

        public String getAppOpDateVal() {
            return appOpDateVal;
        }

        public void setAppOpDateVal(String appOpDateVal) {
            this.appOpDateVal = appOpDateVal;
        }

        public String getFileUrl() {
            return fileUrl;
        }

        public void setFileUrl(String fileUrl) {
            this.fileUrl = fileUrl;
        }

        @Override
        public String toString() {
            return "Syn{" +
                    "deviceName='" + deviceName + '\'' +
                    ", totalNum=" + totalNum +
                    ", answerNum=" + answerNum +
                    ", appOpDateVal='" + appOpDateVal + '\'' +
                    ", fileUrl='" + fileUrl + '\'' +
                    ", paperUrl='" + paperUrl + '\'' +
                    '}';
        }
    }
}
