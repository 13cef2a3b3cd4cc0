package com.aldetia.artplatform.ui.model;

import java.io.Serializable;

public class StepJsonModel implements Serializable {

    private String url;
    private String examBeginStepIds;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getExamBeginStepIds() {
        return examBeginStepIds;
    }

    public void setExamBeginStepIds(String examBeginStepIds) {
        this.examBeginStepIds = examBeginStepIds;
    }

    @Override
    public String toString() {
        return "StepJsonModel{" +
                "url='" + url + '\'' +
                ", examBeginStepIds='" + examBeginStepIds + '\'' +
                '}';
    }
}
