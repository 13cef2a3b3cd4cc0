/*
 * Describes one step as a mutable, serializable bean: an int id, name, message and type strings,
 * page and selection codes, image and upload URLs, and an int readSec. All accessors store and
 * return values directly without validation.
 */
package com.aldetia.artplatform.ui.model;

import java.io.Serializable;

public class StepListModel implements Serializable {
    /**
     * Reads 0 until set, which is indistinguishable from an explicit 0.
     */
    private int id;
    private String name;
    private String stepMsg;
    private String stepType;
    private String pageCode;
    private String imgUrl;
    private String selectCode;
    private String uploadUrl;
    /**
     * A plain int with no range check: negative values are kept and the default is 0.
     */
    private int readSec;

    public int getReadSec() {
        return readSec;
    }

    public void setReadSec(int readSec) {
        this.readSec = readSec;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public String getPageCode() {
        return pageCode;
    }

    public void setPageCode(String pageCode) {
        this.pageCode = pageCode;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getSelectCode() {
        return selectCode;
    }

    public void setSelectCode(String selectCode) {
        this.selectCode = selectCode;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStepMsg() {
        return stepMsg;
    }

    public void setStepMsg(String stepMsg) {
        this.stepMsg = stepMsg;
    }

    public String getStepType() {
        return stepType;
    }

    public void setStepType(String stepType) {
        this.stepType = stepType;
    }

    /**
     * Prints all nine fields, with null strings shown as null.
     */
    @Override
    public String toString() {
        return "StepListModel{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", stepMsg='" + stepMsg + '\'' +
                ", stepType='" + stepType + '\'' +
                ", pageCode='" + pageCode + '\'' +
                ", imgUrl='" + imgUrl + '\'' +
                ", selectCode='" + selectCode + '\'' +
                ", uploadUrl='" + uploadUrl + '\'' +
                ", readSec=" + readSec +
                '}';
    }
}
