/*
 * Ties an exam, group and question identifier to a status string together with upload sizes and
 * URL, start and end times, the given answers, play counts, a score and three option lists, as a
 * mutable, serializable bean. Sizes, counts and times are held as Strings, so any arithmetic on
 * them needs parsing by the caller. Accessors store and return references directly with no checks,
 * so a list read out is the same list the model holds. The id has two setters, which differ only
 * in how they treat their argument.
 */
package com.aldetia.artplatform.ui.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public class StatusModel implements Serializable {
    /**
     * The only primitive identifier here; it reads 0 until one of the two setId overloads writes
     * it.
     */
    private int id;
    private String examId;
    private String groupId;
    private String bId;
    private String questionId;
    private String status;
    /**
     * Sizes are strings, so comparing progress, for example currentSize "512" against totalSize
     * "1024", needs numeric parsing first, because string comparison would order "9" after "10".
     */
    private String currentSize;
    private String totalSize;
    private String uploadUrl;
    private String questionVer;
    private String questionType;
    private String startTime;
    private String endTime;
    private String userSignId;
    /**
     * Counts as strings: an empty or missing value gives null or a parse failure when the caller
     * converts it.
     */
    private String answerCount;
    private String answers;
    private String soundPlayCount;
    private String videoPlayCount;
    /**
     * Held as a long, so it can carry only whole numbers.
     */
    private long examScore;
    private String dir;
    private String toBeSelect;
    /**
     * Three lists of Gson-parsed option maps (numbers inside are Double). Setters take the lists
     * unchecked, so a list of another element type fails only when an element is read.
     */
    private ArrayList<Map<String, Object>> shuffleAnswer;
    /**
     * Serializing this model writes all three lists, so it succeeds only if each stored Map
     * implementation and each value inside it is serializable.
     */
    private ArrayList<Map<String, Object>> shuffleAnswerLeft;
    private ArrayList<Map<String, Object>> shuffleAnswerRight;

    /**
     * Returns the live list; reordering or editing it changes the model.
     */
    public ArrayList<Map<String, Object>> getShuffleAnswerLeft() {
        return shuffleAnswerLeft;
    }

    public void setShuffleAnswerLeft(ArrayList<Map<String, Object>> shuffleAnswerLeft) {
        this.shuffleAnswerLeft = shuffleAnswerLeft;
    }

    public ArrayList<Map<String, Object>> getShuffleAnswerRight() {
        return shuffleAnswerRight;
    }

    public void setShuffleAnswerRight(ArrayList<Map<String, Object>> shuffleAnswerRight) {
        this.shuffleAnswerRight = shuffleAnswerRight;
    }

    public ArrayList<Map<String, Object>> getShuffleAnswer() {
        return shuffleAnswer;
    }

    public void setShuffleAnswer(ArrayList<Map<String, Object>> shuffleAnswer) {
        this.shuffleAnswer = shuffleAnswer;
    }

    public String getToBeSelect() {
        return toBeSelect;
    }

    public void setToBeSelect(String toBeSelect) {
        this.toBeSelect = toBeSelect;
    }

    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public String getSoundPlayCount() {
        return soundPlayCount;
    }

    public void setSoundPlayCount(String soundPlayCount) {
        this.soundPlayCount = soundPlayCount;
    }

    public String getVideoPlayCount() {
        return videoPlayCount;
    }

    public void setVideoPlayCount(String videoPlayCount) {
        this.videoPlayCount = videoPlayCount;
    }

    public long getExamScore() {
        return examScore;
    }

    public void setExamScore(long examScore) {
        this.examScore = examScore;
    }

    public String getAnswers() {
        return answers;
    }

    public void setAnswers(String answers) {
        this.answers = answers;
    }

    public String getAnswerCount() {
        return answerCount;
    }

    public void setAnswerCount(String answerCount) {
        this.answerCount = answerCount;
    }

    public String getUserSignId() {
        return userSignId;
    }

    public void setUserSignId(String userSignId) {
        this.userSignId = userSignId;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public int getId() {
        return id;
    }

    /**
     * Unboxes its argument, so passing null throws NullPointerException instead of clearing the
     * id. A call such as setId(3) resolves to setId(int), because an exact primitive match is
     * chosen before boxing, while an Integer variable resolves here.
     */
    public void setId(Integer id) {
        this.id = id;
    }


    public String getExamId() {
        return examId;
    }

    public void setExamId(String examId) {
        this.examId = examId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getbId() {
        return bId;
    }

    public void setbId(String bId) {
        this.bId = bId;
    }

    public String getQuestionId() {
        return questionId;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setId(int id) {
        this.id = id;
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

    public String getQuestionVer() {
        return questionVer;
    }

    public void setQuestionVer(String questionVer) {
        this.questionVer = questionVer;
    }

    public String getQuestionType() {
        return questionType;
    }

    public void setQuestionType(String questionType) {
        this.questionType = questionType;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    /**
     * Writes every field. The shuffle lists print through ArrayList and Map toString, so long
     * option lists give long output.
     */
    @Override
    public String toString() {
        return "StatusModel{" +
                "id=" + id +
                ", examId='" + examId + '\'' +
                ", groupId='" + groupId + '\'' +
                ", bId='" + bId + '\'' +
                ", questionId='" + questionId + '\'' +
                ", status='" + status + '\'' +
                ", currentSize='" + currentSize + '\'' +
                ", totalSize='" + totalSize + '\'' +
                ", uploadUrl='" + uploadUrl + '\'' +
                ", questionVer='" + questionVer + '\'' +
                ", questionType='" + questionType + '\'' +
                ", startTime='" + startTime + '\'' +
                ", endTime='" + endTime + '\'' +
                ", userSignId='" + userSignId + '\'' +
                ", answerCount='" + answerCount + '\'' +
                ", answers='" + answers + '\'' +
                ", soundPlayCount='" + soundPlayCount + '\'' +
                ", videoPlayCount='" + videoPlayCount + '\'' +
                ", examScore=" + examScore +
                ", dir='" + dir + '\'' +
                ", toBeSelect='" + toBeSelect + '\'' +
                ", shuffleAnswer=" + shuffleAnswer +
                ", shuffleAnswerLeft=" + shuffleAnswerLeft +
                ", shuffleAnswerRight=" + shuffleAnswerRight +
                '}';
    }
}
