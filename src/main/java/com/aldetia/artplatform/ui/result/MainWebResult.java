/*
 * Holds three strings, an id card number, a pwd value and a URL, and does not extend BaseResult.
 */
package com.aldetia.artplatform.ui.result;

public class MainWebResult {

    private String idCardNo;
    private String pwd;
    private String url;

    public String getIdCardNo() {
        return idCardNo;
    }

    public void setIdCardNo(String idCardNo) {
        this.idCardNo = idCardNo;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        // pwd is left out of this text, so only idCardNo and url appear when the object is
        // printed.
        return "MainWebResult{" +
                "idCardNo='" + idCardNo + '\'' +
                ", url='" + url + '\'' +
                '}';
    }
}
