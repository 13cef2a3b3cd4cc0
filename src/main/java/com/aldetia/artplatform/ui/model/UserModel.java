package com.aldetia.artplatform.ui.model;

public class UserModel {

    private String id;
    private String name;
    private String idCardNo;
    private String idName;
    private String secretKey;
    private String token;
    private String tokenTime;
    private String tokenExpiryTime;
    private String zhanyanMenu;
    private String dashikeMenu;
    private String kaojiMenu;
    private String xianxiaMenu;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdCardNo() {
        return idCardNo;
    }

    public void setIdCardNo(String idCardNo) {
        this.idCardNo = idCardNo;
    }

    public String getIdName() {
        return idName;
    }

    public void setIdName(String idName) {
        this.idName = idName;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getTokenTime() {
        return tokenTime;
    }

    public void setTokenTime(String tokenTime) {
        this.tokenTime = tokenTime;
    }

    public String getTokenExpiryTime() {
        return tokenExpiryTime;
    }

    public void setTokenExpiryTime(String tokenExpiryTime) {
        this.tokenExpiryTime = tokenExpiryTime;
    }

    public String getZhanyanMenu() {
        return zhanyanMenu;
    }

    public void setZhanyanMenu(String zhanyanMenu) {
        this.zhanyanMenu = zhanyanMenu;
    }

    public String getDashikeMenu() {
        return dashikeMenu;
    }

    public void setDashikeMenu(String dashikeMenu) {
        this.dashikeMenu = dashikeMenu;
    }

    public String getKaojiMenu() {
        return kaojiMenu;
    }

    public void setKaojiMenu(String kaojiMenu) {
        this.kaojiMenu = kaojiMenu;
    }

    public String getXianxiaMenu() {
        return xianxiaMenu;
    }

    public void setXianxiaMenu(String xianxiaMenu) {
        this.xianxiaMenu = xianxiaMenu;
    }

    @Override
    public String toString() {
        return "UserModel{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", idCardNo='" + idCardNo + '\'' +
                ", idName='" + idName + '\'' +
                ", tokenTime='" + tokenTime + '\'' +
                ", tokenExpiryTime='" + tokenExpiryTime + '\'' +
                ", zhanyanMenu='" + zhanyanMenu + '\'' +
                ", dashikeMenu='" + dashikeMenu + '\'' +
                ", kaojiMenu='" + kaojiMenu + '\'' +
                ", xianxiaMenu='" + xianxiaMenu + '\'' +
                '}';
    }
}
