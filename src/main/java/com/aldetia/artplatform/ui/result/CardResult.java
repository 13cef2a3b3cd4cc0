/*
 * Nests a Data holding one mobile string under the inherited code and message.
 * getData().getMobile() cannot be reached while data is unset, and it returns null if the mobile
 * itself was never set.
 */
package com.aldetia.artplatform.ui.result;

public class CardResult extends BaseResult {

    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "CardResult{" +
                "data=" + data +
                '}';
    }

    public static class Data {

        private String mobile;

        public String getMobile() {
            return mobile;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        @Override
        public String toString() {
            return "Data{" +
                    "mobile='" + mobile + '\'' +
                    '}';
        }
    }
}
