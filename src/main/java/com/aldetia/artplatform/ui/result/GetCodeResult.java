/*
 * Nests a Data with its own code string beneath the inherited one, so getCode() and
 * getData().getCode() are two separate values; the nested one is unreachable until data is set.
 */
package com.aldetia.artplatform.ui.result;

public class GetCodeResult extends BaseResult {

    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "GetCodeResult{" +
                "data=" + data +
                '}';
    }

    public static class Data {

        private String code;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        @Override
        public String toString() {
            return "Data{" +
                    "code='" + code + '\'' +
                    '}';
        }
    }
}
