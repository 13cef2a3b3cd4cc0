/*
 * Adds to BaseResult a nested Data that carries one string, authentication. getData returns null
 * until setData is called, and the outer toString hands the nested part to Data's own toString.
 */
package com.aldetia.artplatform.ui.result;

public class AuthResult extends BaseResult {

    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "AuthResult{" +
                "data=" + data +
                '}';
    }

    public static class Data {

        private String authentication;

        public String getAuthentication() {
            return authentication;
        }

        public void setAuthentication(String authentication) {
            this.authentication = authentication;
        }

        @Override
        public String toString() {
            return "Data{" +
                    "authentication='" + authentication + '\'' +
                    '}';
        }
    }
}
