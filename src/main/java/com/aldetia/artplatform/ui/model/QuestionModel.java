package com.aldetia.artplatform.ui.model;

import java.io.Serializable;
import java.util.Map;

public class QuestionModel implements Serializable {

    private String typeCode;
    private String typeName;
    private String question;
    private String readAudioUrl;
    private Map<String, Object> detailInfo;

    public String getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(String typeCode) {
        this.typeCode = typeCode;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getReadAudioUrl() {
        return readAudioUrl;
    }

    public void setReadAudioUrl(String readAudioUrl) {
        this.readAudioUrl = readAudioUrl;
    }

    public Map<String, Object> getDetailInfo() {
        return detailInfo;
    }

    public void setDetailInfo(Map<String, Object> detailInfo) {
        this.detailInfo = detailInfo;
    }

    @Override
    public String toString() {
        return "QuestionModel{" +
                "typeCode='" + typeCode + '\'' +
                ", typeName='" + typeName + '\'' +
                ", question='" + question + '\'' +
                ", readAudioUrl='" + readAudioUrl + '\'' +
                ", detailInfo=" + detailInfo +
                '}';
    }
}
