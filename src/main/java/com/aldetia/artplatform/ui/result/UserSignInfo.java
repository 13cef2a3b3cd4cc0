/*
 * Wraps a single PaperName in data on top of BaseResult. PaperName is a serializable holder of
 * text, numbers, flags and nested objects, each behind a getter and setter that store and return
 * the value with no checks or conversions. Callers fill it through setters and read it back
 * through getters, so no call order is required and no state is shared beyond each instance's own
 * fields. Its toString joins most fields into one line, quoting strings and handing nested objects
 * to their own toString.
 */
package com.aldetia.artplatform.ui.result;

import com.aldetia.artplatform.ui.model.ExamModel;
import com.aldetia.artplatform.ui.newexam.NewExam;

import java.io.Serializable;

/**
 * Its only own state is data, so an instance whose data was never set carries no PaperName at all.
 */
public class UserSignInfo extends BaseResult {

    /**
     * Starts null, and getData returns null until setData is called.
     */
    private PaperName data;

    public PaperName getData() {
        return data;
    }

    /**
     * Stores the reference itself, so later changes to the passed PaperName are seen through
     * getData.
     */
    public void setData(PaperName data) {
        this.data = data;
    }


    /**
     * Static, so it can be created without a UserSignInfo; it declares no serialVersionUID, so
     * Java derives one from the class shape, and adding or removing a field changes it and stops
     * previously serialized instances from being read back.
     */
    public static class PaperName implements Serializable {

        /**
         * Status, flag and date values in this class are kept as strings exactly as set; none of
         * them is parsed, compared or validated here.
         */
        private String alipayAccount;
        private String alipayUrl;
        private String checkMsg;
        /**
         * cost is a String, so no arithmetic or rounding happens here; any parsing is left to the
         * code that reads it.
         */
        private String cost;
        /**
         * Start and end values such as examStartDateVal and examEndDateVal are separate strings,
         * and nothing here keeps a start before its end.
         */
        private String examEndDateVal;
        private String examStartDateVal;
        private String examStatus;
        private String expireDateVal;
        private String expressStatus;
        /**
         * examMin, id and paperId are ints that default to 0, so a value of 0 cannot be told apart
         * from one that was never set.
         */
        private int examMin;
        private String headUrl;
        private int id;
        private String isFace;
        private String isRefund;
        private String levelName;
        private String orderStatus;
        private int paperId;
        private String paperName;
        private String payStatus;
        private String progressStatus;
        private String roomName;
        private String scoreLevelVal;
        private String scoreStatus;
        private String subjectName;
        private String ticketNum;
        /**
         * available is the one field left out of toString, so its value never shows in that text.
         */
        private String available;

        public String getAvailable() {
            return available;
        }

        public void setAvailable(String available) {
            this.available = available;
        }

        //考试类型
        private String paperStyle;
        private String mockExamPaperUrl;
        private String formalExamPaperUrl;
        private String prepareZipUrl;
        private String paperPost;
        private String candidateExpressNo;
        /**
         * youXunPersonId and youXunExamNum are longs, so they can hold values above the int limit
         * of 2147483647; both default to 0.
         */
        private long youXunPersonId;
        private long youXunExamNum;
        private String showMemory;
        /**
         * loginStartTimeVal and loginEndTimeVal are independent strings with no ordering kept
         * between them.
         */
        private String loginStartTimeVal;
        private String loginEndTimeVal;
        private String ruleVideoUrl;
        private String ruleWordUrl;
        private String firstLoginDateVal;
        private String submitDateVal;
        /**
         * isUpload is the only field given an explicit start value: a new PaperName reports true
         * until setUpload(false) runs, and Java deserialization restores the stored value rather
         * than rerunning this initializer.
         */
        private boolean isUpload = true;
        /**
         * No check keeps currentSize at or below totalSize, or keeps either of them non-negative;
         * both start at 0.
         */
        private int currentSize;
        private int totalSize;
        private String idCardNo;
        /**
         * InfoData is capitalised, unlike the other fields, and toString prints it under that same
         * name.
         */
        private InfoResult.Data InfoData;
        private String dir;
        /**
         * InfoData, examModel, newExam and liveInfo hold object references; Java serialization of
         * a PaperName succeeds only if each of them is null or of a serializable type.
         */
        private ExamModel examModel;
        private NewExam newExam;
        private MySignUpListResult.Data.ExamLiveDto liveInfo;
        private String idName;
        private String cityName;
        private String provinceName;
        /**
         * Stored as given; nothing here computes this value from a file or compares it with one.
         */
        private String formalExamPaperMd5;

        public String getRuleWordUrl() {
            return ruleWordUrl;
        }

        public void setRuleWordUrl(String ruleWordUrl) {
            this.ruleWordUrl = ruleWordUrl;
        }

        public String getFormalExamPaperMd5() {
            return formalExamPaperMd5;
        }

        public void setFormalExamPaperMd5(String formalExamPaperMd5) {
            this.formalExamPaperMd5 = formalExamPaperMd5;
        }

        public String getCityName() {
            return cityName;
        }

        public void setCityName(String cityName) {
            this.cityName = cityName;
        }

        public String getProvinceName() {
            return provinceName;
        }

        public void setProvinceName(String provinceName) {
            this.provinceName = provinceName;
        }

        public String getIdName() {
            return idName;
        }

        public void setIdName(String idName) {
            this.idName = idName;
        }

        /**
         * Returns the stored reference, so a caller that changes the returned object changes what
         * this PaperName holds as well; the same holds for newExam, examModel and InfoData.
         */
        public MySignUpListResult.Data.ExamLiveDto getLiveInfo() {
            return liveInfo;
        }

        public void setLiveInfo(MySignUpListResult.Data.ExamLiveDto liveInfo) {
            this.liveInfo = liveInfo;
        }

        public NewExam getNewExam() {
            return newExam;
        }

        public void setNewExam(NewExam newExam) {
            this.newExam = newExam;
        }

        public ExamModel getExamModel() {
            return examModel;
        }

        public void setExamModel(ExamModel examModel) {
            this.examModel = examModel;
        }

        public String getDir() {
            return dir;
        }

        public void setDir(String dir) {
            this.dir = dir;
        }

        public InfoResult.Data getInfoData() {
            return InfoData;
        }

        /**
         * The assignment reaches the field without this. because infoData and InfoData differ in
         * case and are distinct identifiers.
         */
        public void setInfoData(InfoResult.Data infoData) {
            InfoData = infoData;
        }

        public String getIdCardNo() {
            return idCardNo;
        }

        public void setIdCardNo(String idCardNo) {
            this.idCardNo = idCardNo;
        }

        public int getCurrentSize() {
            return currentSize;
        }

        public void setCurrentSize(int currentSize) {
            this.currentSize = currentSize;
        }

        public int getTotalSize() {
            return totalSize;
        }

        public void setTotalSize(int totalSize) {
            this.totalSize = totalSize;
        }

        /**
         * The isUpload and setUpload pair follows the JavaBean boolean pattern, so tools that read
         * getters and setters see a property named upload, while tools that read fields see
         * isUpload.
         */
        public boolean isUpload() {
            return isUpload;
        }

        /**
         * The assignment works without this. because the parameter is named upload, not isUpload.
         */
        public void setUpload(boolean upload) {
            isUpload = upload;
        }

        public String getSubmitDateVal() {
            return submitDateVal;
        }

        public void setSubmitDateVal(String submitDateVal) {
            this.submitDateVal = submitDateVal;
        }

        public String getFirstLoginDateVal() {
            return firstLoginDateVal;
        }

        public void setFirstLoginDateVal(String firstLoginDateVal) {
            this.firstLoginDateVal = firstLoginDateVal;
        }

        public String getRuleVideoUrl() {
            return ruleVideoUrl;
        }

        public void setRuleVideoUrl(String ruleVideoUrl) {
            this.ruleVideoUrl = ruleVideoUrl;
        }

        public String getShowMemory() {
            return showMemory;
        }

        public void setShowMemory(String showMemory) {
            this.showMemory = showMemory;
        }

        public String getLoginStartTimeVal() {
            return loginStartTimeVal;
        }

        public void setLoginStartTimeVal(String loginStartTimeVal) {
            this.loginStartTimeVal = loginStartTimeVal;
        }

        public String getLoginEndTimeVal() {
            return loginEndTimeVal;
        }

        public void setLoginEndTimeVal(String loginEndTimeVal) {
            this.loginEndTimeVal = loginEndTimeVal;
        }

        public long getYouXunPersonId() {
            return youXunPersonId;
        }

        public void setYouXunPersonId(long youXunPersonId) {
            this.youXunPersonId = youXunPersonId;
        }

        public long getYouXunExamNum() {
            return youXunExamNum;
        }

        public void setYouXunExamNum(long youXunExamNum) {
            this.youXunExamNum = youXunExamNum;
        }

        public String getPaperPost() {
            return paperPost;
        }

        public void setPaperPost(String paperPost) {
            this.paperPost = paperPost;
        }

        public String getCandidateExpressNo() {
            return candidateExpressNo;
        }

        public void setCandidateExpressNo(String candidateExpressNo) {
            this.candidateExpressNo = candidateExpressNo;
        }

        public String getPrepareZipUrl() {
            return prepareZipUrl;
        }

        public void setPrepareZipUrl(String prepareZipUrl) {
            this.prepareZipUrl = prepareZipUrl;
        }

        public String getPaperStyle() {
            return paperStyle;
        }

        public void setPaperStyle(String paperStyle) {
            this.paperStyle = paperStyle;
        }

        public String getMockExamPaperUrl() {
            return mockExamPaperUrl;
        }

        public void setMockExamPaperUrl(String mockExamPaperUrl) {
            this.mockExamPaperUrl = mockExamPaperUrl;
        }

        public String getFormalExamPaperUrl() {
            return formalExamPaperUrl;
        }

        public void setFormalExamPaperUrl(String formalExamPaperUrl) {
            this.formalExamPaperUrl = formalExamPaperUrl;
        }

        public int getExamMin() {
            return examMin;
        }

        public void setExamMin(int examMin) {
            this.examMin = examMin;
        }

        public String getExamStatus() {
            return examStatus;
        }

        public void setExamStatus(String examStatus) {
            this.examStatus = examStatus;
        }

        public String getExpressStatus() {
            return expressStatus;
        }

        public void setExpressStatus(String expressStatus) {
            this.expressStatus = expressStatus;
        }

        /**
         * Because isRefund is a String rather than a boolean, its getter is getIsRefund, not
         * isRefund; isFace follows the same pattern.
         */
        public String getIsRefund() {
            return isRefund;
        }

        public void setIsRefund(String isRefund) {
            this.isRefund = isRefund;
        }

        public String getOrderStatus() {
            return orderStatus;
        }

        public void setOrderStatus(String orderStatus) {
            this.orderStatus = orderStatus;
        }

        public int getPaperId() {
            return paperId;
        }

        public void setPaperId(int paperId) {
            this.paperId = paperId;
        }

        public String getRoomName() {
            return roomName;
        }

        public void setRoomName(String roomName) {
            this.roomName = roomName;
        }

        public String getScoreStatus() {
            return scoreStatus;
        }

        public void setScoreStatus(String scoreStatus) {
            this.scoreStatus = scoreStatus;
        }

        public String getScoreLevelVal() {
            return scoreLevelVal;
        }

        public void setScoreLevelVal(String scoreLevelVal) {
            this.scoreLevelVal = scoreLevelVal;
        }

        public String getExpireDateVal() {
            return expireDateVal;
        }

        public void setExpireDateVal(String expireDateVal) {
            this.expireDateVal = expireDateVal;
        }

        public String getHeadUrl() {
            return headUrl;
        }

        public void setHeadUrl(String headUrl) {
            this.headUrl = headUrl;
        }

        public String getAlipayAccount() {
            return alipayAccount;
        }

        public void setAlipayAccount(String alipayAccount) {
            this.alipayAccount = alipayAccount;
        }

        public String getAlipayUrl() {
            return alipayUrl;
        }

        public void setAlipayUrl(String alipayUrl) {
            this.alipayUrl = alipayUrl;
        }

        public String getCost() {
            return cost;
        }

        public void setCost(String cost) {
            this.cost = cost;
        }

        public String getCheckMsg() {
            return checkMsg;
        }

        public void setCheckMsg(String checkMsg) {
            this.checkMsg = checkMsg;
        }

        public String getExamEndDateVal() {
            return examEndDateVal;
        }

        public void setExamEndDateVal(String examEndDateVal) {
            this.examEndDateVal = examEndDateVal;
        }

        public String getExamStartDateVal() {
            return examStartDateVal;
        }

        public void setExamStartDateVal(String examStartDateVal) {
            this.examStartDateVal = examStartDateVal;
        }

        /**
         * id and paperId are separate values, and nothing here keeps them equal or related.
         */
        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getIsFace() {
            return isFace;
        }

        public void setIsFace(String isFace) {
            this.isFace = isFace;
        }

        public String getLevelName() {
            return levelName;
        }

        public void setLevelName(String levelName) {
            this.levelName = levelName;
        }

        /**
         * Shares its name with the enclosing class but returns only the paperName string field,
         * not a PaperName object.
         */
        public String getPaperName() {
            return paperName;
        }

        public void setPaperName(String paperName) {
            this.paperName = paperName;
        }

        public String getPayStatus() {
            return payStatus;
        }

        public void setPayStatus(String payStatus) {
            this.payStatus = payStatus;
        }

        public String getProgressStatus() {
            return progressStatus;
        }

        public void setProgressStatus(String progressStatus) {
            this.progressStatus = progressStatus;
        }

        public String getSubjectName() {
            return subjectName;
        }

        public void setSubjectName(String subjectName) {
            this.subjectName = subjectName;
        }

        public String getTicketNum() {
            return ticketNum;
        }

        public void setTicketNum(String ticketNum) {
            this.ticketNum = ticketNum;
        }

        /**
         * Fields are printed in declaration order, except that available is left out and
         * ruleWordUrl is moved to the end. Strings are quoted while numbers, booleans and objects
         * are not, so a fresh instance prints examMin=0, id=0, isUpload=true and
         * alipayAccount='null'. Nested objects such as InfoData and examModel add their own
         * toString text, so a large nested object makes this line long.
         */
        @Override
        public String toString() {
            return "PaperName{" +
                    "alipayAccount='" + alipayAccount + '\'' +
                    ", alipayUrl='" + alipayUrl + '\'' +
                    ", checkMsg='" + checkMsg + '\'' +
                    ", cost='" + cost + '\'' +
                    ", examEndDateVal='" + examEndDateVal + '\'' +
                    ", examStartDateVal='" + examStartDateVal + '\'' +
                    ", examStatus='" + examStatus + '\'' +
                    ", expireDateVal='" + expireDateVal + '\'' +
                    ", expressStatus='" + expressStatus + '\'' +
                    ", examMin=" + examMin +
                    ", headUrl='" + headUrl + '\'' +
                    ", id=" + id +
                    ", isFace='" + isFace + '\'' +
                    ", isRefund='" + isRefund + '\'' +
                    ", levelName='" + levelName + '\'' +
                    ", orderStatus='" + orderStatus + '\'' +
                    ", paperId=" + paperId +
                    ", paperName='" + paperName + '\'' +
                    ", payStatus='" + payStatus + '\'' +
                    ", progressStatus='" + progressStatus + '\'' +
                    ", roomName='" + roomName + '\'' +
                    ", scoreLevelVal='" + scoreLevelVal + '\'' +
                    ", scoreStatus='" + scoreStatus + '\'' +
                    ", subjectName='" + subjectName + '\'' +
                    ", ticketNum='" + ticketNum + '\'' +
                    ", paperStyle='" + paperStyle + '\'' +
                    ", mockExamPaperUrl='" + mockExamPaperUrl + '\'' +
                    ", formalExamPaperUrl='" + formalExamPaperUrl + '\'' +
                    ", prepareZipUrl='" + prepareZipUrl + '\'' +
                    ", paperPost='" + paperPost + '\'' +
                    ", candidateExpressNo='" + candidateExpressNo + '\'' +
                    ", youXunPersonId=" + youXunPersonId +
                    ", youXunExamNum=" + youXunExamNum +
                    ", showMemory='" + showMemory + '\'' +
                    ", loginStartTimeVal='" + loginStartTimeVal + '\'' +
                    ", loginEndTimeVal='" + loginEndTimeVal + '\'' +
                    ", ruleVideoUrl='" + ruleVideoUrl + '\'' +
                    ", firstLoginDateVal='" + firstLoginDateVal + '\'' +
                    ", submitDateVal='" + submitDateVal + '\'' +
                    ", isUpload=" + isUpload +
                    ", currentSize=" + currentSize +
                    ", totalSize=" + totalSize +
                    ", idCardNo='" + idCardNo + '\'' +
                    ", InfoData=" + InfoData +
                    ", dir='" + dir + '\'' +
                    ", examModel=" + examModel +
                    ", newExam=" + newExam +
                    ", liveInfo=" + liveInfo +
                    ", idName='" + idName + '\'' +
                    ", cityName='" + cityName + '\'' +
                    ", provinceName='" + provinceName + '\'' +
                    ", formalExamPaperMd5='" + formalExamPaperMd5 + '\'' +
                    ", ruleWordUrl='" + ruleWordUrl + '\'' +
                    '}';
        }
    }
}
