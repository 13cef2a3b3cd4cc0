package com.aldetia.artplatform.ui.newexam;

import com.aldetia.artplatform.ui.exam.Exam;

import java.io.Serializable;
import java.util.ArrayList;

public class NewExam implements Serializable {

    private String text;
    private String groupId;
    private int examNum;
    private long examScore;
    private int answerCount;
    private ArrayList<Exam> exams;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public int getExamNum() {
        return examNum;
    }

    public void setExamNum(int examNum) {
        this.examNum = examNum;
    }

    public long getExamScore() {
        return examScore;
    }

    public void setExamScore(long examScore) {
        this.examScore = examScore;
    }

    public int getAnswerCount() {
        return answerCount;
    }

    public void setAnswerCount(int answerCount) {
        this.answerCount = answerCount;
    }

    public ArrayList<Exam> getExams() {
        return exams;
    }

    public void setExams(ArrayList<Exam> exams) {
        this.exams = exams;
    }

    @Override
    public String toString() {
        return "NewExam{" +
                "text='" + text + '\'' +
                ", groupId='" + groupId + '\'' +
                ", examNum=" + examNum +
                ", examScore=" + examScore +
                ", answerCount=" + answerCount +
                ", exams=" + exams +
                '}';
    }
}
