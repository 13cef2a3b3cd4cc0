/*
 * Extends BaseResult with one nested Data object that holds a system time string, and prints that
 * Data through its own toString.
 */
package com.aldetia.artplatform.ui.result;

public class NowResult extends BaseResult {

    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "NowResult{" +
                "data=" + data +
                '}';
    }

    public static class Data {

        /**
         * Kept as the raw string; nothing here parses it or checks its format.
         */
        private String sysTime;

        public String getSysTime() {
            return sysTime;
        }

        public void setSysTime(String sysTime) {
            this.sysTime = sysTime;
        }

        @Override
        public String toString() {
            return "Data{" +
                    "sysTime='" + sysTime + '\'' +
                    '}';
        }
    }
}
