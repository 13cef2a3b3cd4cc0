package com.aldetia.artplatform.ui.model;

import java.io.Serializable;

public class PracitceModel implements Serializable {

    private String paperQuestionId;
    private String questionType;
    private String selectIds;
    private String score;

    public String getPaperQuestionId() {
        return paperQuestionId;
    }

    public void setPaperQuestionId(String paperQuestionId) {
        this.paperQuestionId = paperQuestionId;
    }

    public String getQuestionType() {
        return questionType;
    }

    public void setQuestionType(String questionType) {
        this.questionType = questionType;
    }

    public String getSelectIds() {
        return selectIds;
    }

    public void setSelectIds(String selectIds) {
        this.selectIds = selectIds;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    @Override
    public String toString() {
        return "PracitceModel{" +
                "paperQuestionId='" + paperQuestionId + '\'' +
                ", questionType='" + questionType + '\'' +
                ", selectIds='" + selectIds + '\'' +
                ", score='" + score + '\'' +
                '}';
    }
}
