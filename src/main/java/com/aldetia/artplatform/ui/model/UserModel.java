package com.aldetia.artplatform.ui.model;

import com.aldetia.artplatform.ui.result.LoginResult;

/**
 * The logged-in user as Tools keeps it: the fields of the login reply, plus the time the token was
 * saved.
 */
public class UserModel extends LoginResult.Data {

    private String tokenTime;

    public String getTokenTime() {
        return tokenTime;
    }

    public void setTokenTime(String tokenTime) {
        this.tokenTime = tokenTime;
    }
}
