/*
 * Carries the per-question settings of an exam paper as a mutable, serializable bean: identifiers
 * and version, the wrapped QuestionModel, score, submission and file counts, a display window
 * given both as date strings and as seconds, media sizes and play times, and camera, recording,
 * face-verification and mask options. Accessors read and write fields directly, with no validation
 * or derivation, and the wrapped questionDto comes back as the same object that was set. Most
 * option fields are Strings whose allowed values aren't defined here, so callers compare them
 * against whatever the producer sent. Counts mix int fields, which start at 0, with Integer
 * fields, which start as null.
 */
package com.aldetia.artplatform.ui.model;

import java.io.Serializable;

public class QuestionListModel implements Serializable {
    /**
     * A String here, unlike the long field of the same name in ExamModel.
     */
    private String bId;
    /**
     * Serializing this model also writes this object, so it succeeds only if the stored
     * QuestionModel is itself serializable, while a null value is written without trouble.
     */
    private QuestionModel questionDto;
    private String questionId;
    private String questionVer;
    /**
     * Written by two setters (double and long); both end up as a double in this field.
     */
    private double score;
    /**
     * Plain int counters that read 0 until set, with no check against negative values.
     */
    private int submitNum;
    private String submitVerify;
    private String fileSourceType;
    /**
     * Dimensions are plain ints with no check, so 0 means either never set or explicitly zero.
     */
    private int videoHeight;
    private int videoWidth;
    private String maskUrl;
    private int fileNum;
    /**
     * Kept as unparsed strings, separate from showStartSec and showEndSec below; nothing here
     * keeps the two forms consistent.
     */
    private String showStartDateVal;
    private String showEndDateVal;
    private String localVerify;
    private String stepInfo;
    /**
     * No check that the start comes before the end, and both read 0 until set.
     */
    private int showStartSec;
    private int showEndSec;
    /**
     * Integer rather than int, so null means never set. Unboxing a null result into an int throws
     * NullPointerException, and the same holds for audioPlayTime, recordSec and faceVerifyNum.
     */
    private Integer videoPlayTime;
    private Integer audioPlayTime;
    private String screenType;
    private String recordStyle;
    /**
     * A primitive int, so unlike the Integer fields it can't signal "unset" and reads 0 by
     * default.
     */
    private int tempoUnit;
    private String cameraType;
    private String cameraDefinition;
    private Integer recordSec;
    private String faceVerify;
    private String faceVerifySkip;
    private Integer faceVerifyNum;
    private String maskTips;
    private String changeMaskAngle;
    private String readQuestion;
    private String sortType;
    private String broadcastUrl;
    private String openRecord;
    private String guideUrl;

    public String getGuideUrl() {
        return guideUrl;
    }

    public void setGuideUrl(String guideUrl) {
        this.guideUrl = guideUrl;
    }

    public String getOpenRecord() {
        return openRecord;
    }

    public void setOpenRecord(String openRecord) {
        this.openRecord = openRecord;
    }

    public String getBroadcastUrl() {
        return broadcastUrl;
    }

    public void setBroadcastUrl(String broadcastUrl) {
        this.broadcastUrl = broadcastUrl;
    }

    public String getLocalVerify() {
        return localVerify;
    }

    public void setLocalVerify(String localVerify) {
        this.localVerify = localVerify;
    }

    public String getSubmitVerify() {
        return submitVerify;
    }

    public void setSubmitVerify(String submitVerify) {
        this.submitVerify = submitVerify;
    }

    public String getSortType() {
        return sortType;
    }

    public void setSortType(String sortType) {
        this.sortType = sortType;
    }

    public String getStepInfo() {
        return stepInfo;
    }

    public void setStepInfo(String stepInfo) {
        this.stepInfo = stepInfo;
    }

    public String getReadQuestion() {
        return readQuestion;
    }

    public void setReadQuestion(String readQuestion) {
        this.readQuestion = readQuestion;
    }

    public Integer getRecordSec() {
        return recordSec;
    }

    /**
     * Accepts null, which getRecordSec then returns as is.
     */
    public void setRecordSec(Integer recordSec) {
        this.recordSec = recordSec;
    }

    public String getFaceVerify() {
        return faceVerify;
    }

    public void setFaceVerify(String faceVerify) {
        this.faceVerify = faceVerify;
    }

    public String getFaceVerifySkip() {
        return faceVerifySkip;
    }

    public void setFaceVerifySkip(String faceVerifySkip) {
        this.faceVerifySkip = faceVerifySkip;
    }

    public Integer getFaceVerifyNum() {
        return faceVerifyNum;
    }

    public void setFaceVerifyNum(Integer faceVerifyNum) {
        this.faceVerifyNum = faceVerifyNum;
    }

    public String getMaskTips() {
        return maskTips;
    }

    public void setMaskTips(String maskTips) {
        this.maskTips = maskTips;
    }

    public String getChangeMaskAngle() {
        return changeMaskAngle;
    }

    public void setChangeMaskAngle(String changeMaskAngle) {
        this.changeMaskAngle = changeMaskAngle;
    }

    public String getScreenType() {
        return screenType;
    }

    public void setScreenType(String screenType) {
        this.screenType = screenType;
    }

    public String getRecordStyle() {
        return recordStyle;
    }

    public void setRecordStyle(String recordStyle) {
        this.recordStyle = recordStyle;
    }

    public int getTempoUnit() {
        return tempoUnit;
    }

    public void setTempoUnit(int tempoUnit) {
        this.tempoUnit = tempoUnit;
    }

    public int getShowStartSec() {
        return showStartSec;
    }

    public void setShowStartSec(int showStartSec) {
        this.showStartSec = showStartSec;
    }

    public int getShowEndSec() {
        return showEndSec;
    }

    public void setShowEndSec(int showEndSec) {
        this.showEndSec = showEndSec;
    }

    public String getCameraDefinition() {
        return cameraDefinition;
    }

    public void setCameraDefinition(String cameraDefinition) {
        this.cameraDefinition = cameraDefinition;
    }

    public String getCameraType() {
        return cameraType;
    }

    public void setCameraType(String cameraType) {
        this.cameraType = cameraType;
    }

    public Integer getVideoPlayTime() {
        return videoPlayTime;
    }

    public void setVideoPlayTime(Integer videoPlayTime) {
        this.videoPlayTime = videoPlayTime;
    }

    public Integer getAudioPlayTime() {
        return audioPlayTime;
    }

    public void setAudioPlayTime(Integer audioPlayTime) {
        this.audioPlayTime = audioPlayTime;
    }

    public String getShowStartDateVal() {
        return showStartDateVal;
    }

    public void setShowStartDateVal(String showStartDateVal) {
        this.showStartDateVal = showStartDateVal;
    }

    public String getShowEndDateVal() {
        return showEndDateVal;
    }

    public void setShowEndDateVal(String showEndDateVal) {
        this.showEndDateVal = showEndDateVal;
    }

    public int getFileNum() {
        return fileNum;
    }

    public void setFileNum(int fileNum) {
        this.fileNum = fileNum;
    }

    public String getMaskUrl() {
        return maskUrl;
    }

    public void setMaskUrl(String maskUrl) {
        this.maskUrl = maskUrl;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public String getFileSourceType() {
        return fileSourceType;
    }

    public void setFileSourceType(String fileSourceType) {
        this.fileSourceType = fileSourceType;
    }

    public int getSubmitNum() {
        return submitNum;
    }

    public void setSubmitNum(int submitNum) {
        this.submitNum = submitNum;
    }

    public String getbId() {
        return bId;
    }

    public void setbId(String bId) {
        this.bId = bId;
    }

    /**
     * Returns the stored QuestionModel reference, so changes made to it are seen by every holder
     * of this model.
     */
    public QuestionModel getQuestionDto() {
        return questionDto;
    }

    public void setQuestionDto(QuestionModel questionDto) {
        this.questionDto = questionDto;
    }

    public String getQuestionId() {
        return questionId;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public String getQuestionVer() {
        return questionVer;
    }

    public void setQuestionVer(String questionVer) {
        this.questionVer = questionVer;
    }

    public double getScore() {
        return score;
    }

    /**
     * Chosen for double and float arguments; a float is widened to double before being stored.
     */
    public void setScore(double score) {
        this.score = score;
    }

    /**
     * Java picks this overload over setScore(double) for int and long arguments because long is
     * the more specific widening target: setScore(7) runs here and stores 7.0. Values whose
     * magnitude exceeds 2^53 can lose precision when widened.
     */
    public void setScore(long score) {
        this.score = score;
    }

    /**
     * Concatenates every field. questionDto prints through its own toString, and null strings and
     * null Integer fields print as null.
     */
    @Override
    public String toString() {
        return "QuestionListModel{" +
                "bId='" + bId + '\'' +
                ", questionDto=" + questionDto +
                ", questionId='" + questionId + '\'' +
                ", questionVer='" + questionVer + '\'' +
                ", score=" + score +
                ", submitNum=" + submitNum +
                ", submitVerify='" + submitVerify + '\'' +
                ", fileSourceType='" + fileSourceType + '\'' +
                ", videoHeight=" + videoHeight +
                ", videoWidth=" + videoWidth +
                ", maskUrl='" + maskUrl + '\'' +
                ", fileNum=" + fileNum +
                ", showStartDateVal='" + showStartDateVal + '\'' +
                ", showEndDateVal='" + showEndDateVal + '\'' +
                ", localVerify='" + localVerify + '\'' +
                ", stepInfo='" + stepInfo + '\'' +
                ", showStartSec=" + showStartSec +
                ", showEndSec=" + showEndSec +
                ", videoPlayTime=" + videoPlayTime +
                ", audioPlayTime=" + audioPlayTime +
                ", screenType='" + screenType + '\'' +
                ", recordStyle='" + recordStyle + '\'' +
                ", tempoUnit=" + tempoUnit +
                ", cameraType='" + cameraType + '\'' +
                ", cameraDefinition='" + cameraDefinition + '\'' +
                ", recordSec=" + recordSec +
                ", faceVerify='" + faceVerify + '\'' +
                ", faceVerifySkip='" + faceVerifySkip + '\'' +
                ", faceVerifyNum=" + faceVerifyNum +
                ", maskTips='" + maskTips + '\'' +
                ", changeMaskAngle='" + changeMaskAngle + '\'' +
                ", readQuestion='" + readQuestion + '\'' +
                ", sortType='" + sortType + '\'' +
                ", broadcastUrl='" + broadcastUrl + '\'' +
                ", openRecord='" + openRecord + '\'' +
                ", guideUrl='" + guideUrl + '\'' +
                '}';
    }
}
