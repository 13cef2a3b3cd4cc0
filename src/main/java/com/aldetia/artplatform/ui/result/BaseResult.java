/*
 * Base for most holders in this package: a code and a message, both kept as strings rather than
 * numbers. Subclasses add a data field and their own toString, which prints only their additions
 * and not these two.
 */
package com.aldetia.artplatform.ui.result;

public class BaseResult {

    private String code;
    private String message;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "BaseResult{" +
                "code='" + code + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
