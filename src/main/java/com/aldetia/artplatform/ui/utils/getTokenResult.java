/*
 * Holds the parsed token reply: a code string and a nested Data with the token and its expiry,
 * both kept as text just as they arrive. With no setters, the fields can only be filled by
 * reflection, as a JSON binder does.
 */
package com.aldetia.artplatform.ui.utils;

/**
 * Reply of /api/app/account/getToken: {"code":"0","message":"...","data":{"token":"...",
 * "tokenExpiryTime":"<seconds>"}}.
 */
public class getTokenResult {

    private String code;
    private Data data;

    public String getCode() {
        return code;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private String token;
        private String tokenExpiryTime;

        public String getToken() {
            return token;
        }

        public String getTokenExpiryTime() {
            return tokenExpiryTime;
        }
    }
}
