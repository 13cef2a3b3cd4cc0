/*
 * Holds one step's settings as plain fields: a type, a brief text, algorithm and verify types, a
 * countdown and a mask URL. It extends nothing and does no checks; every setter stores its value
 * as given.
 */
package com.aldetia.artplatform.ui.result;

public class Steps {

    private String type;
    private String brief;
    private String algorithmType;
    private String verifyType;
    /**
     * A primitive int, so it reads 0 when never set rather than null; no unit or range is enforced
     * here.
     */
    private int countDown;
    /**
     * Stored as the raw string; nothing here loads or validates the address.
     */
    private String maskUrl;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBrief() {
        return brief;
    }

    public void setBrief(String brief) {
        this.brief = brief;
    }

    public String getAlgorithmType() {
        return algorithmType;
    }

    public void setAlgorithmType(String algorithmType) {
        this.algorithmType = algorithmType;
    }

    public String getVerifyType() {
        return verifyType;
    }

    public void setVerifyType(String verifyType) {
        this.verifyType = verifyType;
    }

    public int getCountDown() {
        return countDown;
    }

    public void setCountDown(int countDown) {
        this.countDown = countDown;
    }

    public String getMaskUrl() {
        return maskUrl;
    }

    public void setMaskUrl(String maskUrl) {
        this.maskUrl = maskUrl;
    }

    @Override
    public String toString() {
        // Prints all six fields, with the strings quoted and countDown left bare.
        return "Steps{" +
                "type='" + type + '\'' +
                ", brief='" + brief + '\'' +
                ", algorithmType='" + algorithmType + '\'' +
                ", verifyType='" + verifyType + '\'' +
                ", countDown=" + countDown +
                ", maskUrl='" + maskUrl + '\'' +
                '}';
    }
}
