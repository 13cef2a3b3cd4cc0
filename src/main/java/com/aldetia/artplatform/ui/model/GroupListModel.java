package com.aldetia.artplatform.ui.model;

import java.io.Serializable;
import java.util.ArrayList;

public class GroupListModel implements Serializable {

    private String bId;
    private String msg;
    private String sortType;
    private ArrayList<QuestionListModel> questionList;

    public String getbId() {
        return bId;
    }

    public void setbId(String bId) {
        this.bId = bId;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getSortType() {
        return sortType;
    }

    public void setSortType(String sortType) {
        this.sortType = sortType;
    }

    public ArrayList<QuestionListModel> getQuestionList() {
        return questionList;
    }

    public void setQuestionList(ArrayList<QuestionListModel> questionList) {
        this.questionList = questionList;
    }

    @Override
    public String toString() {
        return "GroupListModel{" +
                "bId='" + bId + '\'' +
                ", msg='" + msg + '\'' +
                ", sortType='" + sortType + '\'' +
                ", questionList=" + questionList +
                '}';
    }
}
