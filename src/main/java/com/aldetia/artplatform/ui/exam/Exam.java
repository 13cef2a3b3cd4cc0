/*
 * Holds the state of one exam item as plain fields with a getter and setter each, and implements
 * Serializable so an instance can be written out with Java serialization. Nothing is computed or
 * validated: each setter stores its argument as given, nulls included, and each getter returns the
 * stored value. Sizes and status are kept as text, answerCount is the only int and isCheckAnswer
 * the only boolean.
 */
package com.aldetia.artplatform.ui.exam;

import com.aldetia.artplatform.ui.model.QuestionListModel;

import java.io.Serializable;

public class Exam implements Serializable{
    private String bId;
    private String groupId;
    private String questionId;
    private String text;
    /**
     * Kept as text, so any arithmetic on the current and total counts needs the caller to parse
     * them first.
     */
    private String currentSize;
    private String totalSize;
    private String status;
    /**
     * Serializing an Exam also serializes this object, so its class must be serializable too or
     * writeObject throws NotSerializableException; a null value serializes without trouble.
     */
    private QuestionListModel questionListModel;
    private String savePath;
    private String dir;

    private String groupMsg;
    /**
     * Defaults to 0 when never set, and the setter does no range check.
     */
    private int answerCount;
    private String answers;
    private String selectMethod;
    private String sortType;
    /**
     * Exposed as the bean property checkAnswer through isCheckAnswer and setCheckAnswer, and
     * defaults to false.
     */
    private boolean isCheckAnswer;

    public boolean isCheckAnswer() {
        return isCheckAnswer;
    }

    public void setCheckAnswer(boolean checkAnswer) {
        isCheckAnswer = checkAnswer;
    }

    public String getSortType() {
        return sortType;
    }

    public void setSortType(String sortType) {
        this.sortType = sortType;
    }

    public String getSelectMethod() {
        return selectMethod;
    }

    public void setSelectMethod(String selectMethod) {
        this.selectMethod = selectMethod;
    }

    public String getAnswers() {
        return answers;
    }

    public void setAnswers(String answers) {
        this.answers = answers;
    }

    public int getAnswerCount() {
        return answerCount;
    }

    public void setAnswerCount(int answerCount) {
        this.answerCount = answerCount;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public QuestionListModel getQuestionListModel() {
        return questionListModel;
    }

    public void setQuestionListModel(QuestionListModel questionListModel) {
        this.questionListModel = questionListModel;
    }

    public String getbId() {
        return bId;
    }

    public void setbId(String bId) {
        this.bId = bId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getQuestionId() {
        return questionId;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getCurrentSize() {
        return currentSize;
    }

    public void setCurrentSize(String currentSize) {
        this.currentSize = currentSize;
    }

    public String getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(String totalSize) {
        this.totalSize = totalSize;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getGroupMsg() {
        return groupMsg;
    }

    public void setGroupMsg(String groupMsg) {
        this.groupMsg = groupMsg;
    }

    /**
     * Prints every field in declaration order except isCheckAnswer; string fields are wrapped in
     * single quotes, nulls print as null, and questionListModel uses its own toString.
     */
    @Override
    public String toString() {
        return "Exam{" +
                "bId='" + bId + '\'' +
                ", groupId='" + groupId + '\'' +
                ", questionId='" + questionId + '\'' +
                ", text='" + text + '\'' +
                ", currentSize='" + currentSize + '\'' +
                ", totalSize='" + totalSize + '\'' +
                ", status='" + status + '\'' +
                ", questionListModel=" + questionListModel +
                ", savePath='" + savePath + '\'' +
                ", dir='" + dir + '\'' +
                ", groupMsg='" + groupMsg + '\'' +
                ", answerCount=" + answerCount +
                ", answers='" + answers + '\'' +
                ", selectMethod='" + selectMethod + '\'' +
                ", sortType='" + sortType + '\'' +
                '}';
    }
}
