/*
 * Holds a list of exam entries: BaseResult's code and message, then a Data holding an ArrayList of
 * PaperName. Each PaperName inherits shared fields from UserSignInfo.PaperName and adds exam
 * settings, mostly as raw strings, plus connection details in a YouXunServerInfo and an Mqtt
 * object, a Bitmap and three step models. ExamLiveDto sits beside them as a separate Serializable
 * holder. Nothing in this file validates or converts a value; every getter returns exactly what
 * its setter stored.
 */
package com.aldetia.artplatform.ui.result;

import android.graphics.Bitmap;

import com.aldetia.artplatform.ui.model.StepJsonModel;
import com.aldetia.artplatform.ui.model.StepModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

/**
 * Its toString prints only data, so the inherited code and message do not appear in it.
 */
public class MySignUpListResult extends BaseResult {

    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "MySignUpListResult{" +
                "data=" + data +
                '}';
    }

    /**
     * Not Serializable, and its list is null rather than empty until setList runs.
     */
    public static class Data {

        private ArrayList<PaperName> list;

        public ArrayList<PaperName> getList() {
            return list;
        }

        public void setList(ArrayList<PaperName> list) {
            this.list = list;
        }

        @Override
        public String toString() {
            // Hands the list to its own toString, which prints each PaperName through the long
            // per-entry toString below.
            return "Data{" +
                    "list=" + list +
                    '}';
        }

        // The sign-up fields shared with the paper info reply live in UserSignInfo.PaperName; the list
        // adds its own flags and the state the app keeps while an exam runs (persisted as JSON).
        public static class PaperName extends UserSignInfo.PaperName {

            /**
             * examWay and examType are free strings; no constant set or check here limits their
             * values.
             */
            private String examWay;
            private String examType;
            /**
             * appShareShow and the open fields below hold flags as strings, not booleans, so a
             * reader must compare text, and null means the flag was never set.
             */
            private String appShareShow;
            private String examSignOrderId;
            /**
             * Both display date values are kept as strings, not parsed dates, so their format is
             * whatever was stored.
             */
            private String displayExamStartDateVal;
            private String displayExamEndDateVal;
            private String openSynData;
            private String openDeviceCheck;
            private String openCustomerService;
            /**
             * customerServiceTarget is stored apart from openCustomerService; the class lets
             * either be set without the other.
             */
            private String customerServiceTarget;
            private String openLinkAnswer;
            private String openQuestion;
            private String skipAnswerSheet;
            private String submitTarget;
            /**
             * A primitive long: 0 when never set, and nothing here converts it.
             */
            private long submitSec;
            private String openExamStopTip;
            private String examStopTipVal;
            /**
             * tipStatus and tipVal are stored independently of openExamStopTip and examStopTipVal;
             * nothing links a status string to its value string.
             */
            private String tipStatus;
            private String tipVal;
            /**
             * Held as a string, so using delayTime in arithmetic needs parsing first.
             */
            private String delayTime;
            /**
             * A string, so its values are not limited to a fixed set here.
             */
            private String faceType;
            /**
             * A double that reads 0.0 when never set.
             */
            private double memoryNum;
            /**
             * Raw text kept beside the three step model fields below; setting one does not update
             * the others, so code that changes one must keep the rest in step itself.
             */
            private String stepJson;
            /**
             * YouXunServerInfo and Mqtt are nested Serializable holders, and either may be null.
             */
            private YouXunServerInfo youXunServerInfo;
            private Mqtt mqtt;
            /**
             * A plain boolean, false until set; unlike the string flags above, it cannot be null.
             */
            private boolean infoButtonCanClick;
            // transient: a Bitmap can go neither through Gson nor into an Intent
            private transient Bitmap headBitmap;
            /**
             * stepJsonModel, stepModel and stepMapModel are three separate holders whose types are
             * declared in the model package; nothing here builds one from another.
             */
            private StepJsonModel stepJsonModel;
            private StepModel stepModel;
            /**
             * A raw Map, so its key and value types are unchecked and reads need casts.
             */
            private Map stepMapModel;

            public String getExamWay() {
                return examWay;
            }

            public void setExamWay(String examWay) {
                this.examWay = examWay;
            }

            public String getExamType() {
                return examType;
            }

            public void setExamType(String examType) {
                this.examType = examType;
            }

            public String getAppShareShow() {
                return appShareShow;
            }

            public void setAppShareShow(String appShareShow) {
                this.appShareShow = appShareShow;
            }

            public String getExamSignOrderId() {
                return examSignOrderId;
            }

            public void setExamSignOrderId(String examSignOrderId) {
                this.examSignOrderId = examSignOrderId;
            }

            public String getDisplayExamStartDateVal() {
                return displayExamStartDateVal;
            }

            public void setDisplayExamStartDateVal(String displayExamStartDateVal) {
                this.displayExamStartDateVal = displayExamStartDateVal;
            }

            public String getDisplayExamEndDateVal() {
                return displayExamEndDateVal;
            }

            public void setDisplayExamEndDateVal(String displayExamEndDateVal) {
                this.displayExamEndDateVal = displayExamEndDateVal;
            }

            public String getOpenSynData() {
                return openSynData;
            }

            public void setOpenSynData(String openSynData) {
                this.openSynData = openSynData;
            }

            public String getOpenDeviceCheck() {
                return openDeviceCheck;
            }

            public void setOpenDeviceCheck(String openDeviceCheck) {
                this.openDeviceCheck = openDeviceCheck;
            }

            public String getOpenCustomerService() {
                return openCustomerService;
            }

            public void setOpenCustomerService(String openCustomerService) {
                this.openCustomerService = openCustomerService;
            }

            public String getCustomerServiceTarget() {
                return customerServiceTarget;
            }

            public void setCustomerServiceTarget(String customerServiceTarget) {
                this.customerServiceTarget = customerServiceTarget;
            }

            public String getOpenLinkAnswer() {
                return openLinkAnswer;
            }

            public void setOpenLinkAnswer(String openLinkAnswer) {
                this.openLinkAnswer = openLinkAnswer;
            }

            public String getOpenQuestion() {
                return openQuestion;
            }

            public void setOpenQuestion(String openQuestion) {
                this.openQuestion = openQuestion;
            }

            public String getSkipAnswerSheet() {
                return skipAnswerSheet;
            }

            public void setSkipAnswerSheet(String skipAnswerSheet) {
                this.skipAnswerSheet = skipAnswerSheet;
            }

            public String getSubmitTarget() {
                return submitTarget;
            }

            public void setSubmitTarget(String submitTarget) {
                this.submitTarget = submitTarget;
            }

            public long getSubmitSec() {
                return submitSec;
            }

            public void setSubmitSec(long submitSec) {
                this.submitSec = submitSec;
            }

            public String getOpenExamStopTip() {
                return openExamStopTip;
            }

            public void setOpenExamStopTip(String openExamStopTip) {
                this.openExamStopTip = openExamStopTip;
            }

            public String getExamStopTipVal() {
                return examStopTipVal;
            }

            public void setExamStopTipVal(String examStopTipVal) {
                this.examStopTipVal = examStopTipVal;
            }

            public String getTipStatus() {
                return tipStatus;
            }

            public void setTipStatus(String tipStatus) {
                this.tipStatus = tipStatus;
            }

            public String getTipVal() {
                return tipVal;
            }

            public void setTipVal(String tipVal) {
                this.tipVal = tipVal;
            }

            public String getDelayTime() {
                return delayTime;
            }

            public void setDelayTime(String delayTime) {
                this.delayTime = delayTime;
            }

            public String getFaceType() {
                return faceType;
            }

            public void setFaceType(String faceType) {
                this.faceType = faceType;
            }

            public double getMemoryNum() {
                return memoryNum;
            }

            public void setMemoryNum(double memoryNum) {
                this.memoryNum = memoryNum;
            }

            public String getStepJson() {
                return stepJson;
            }

            public void setStepJson(String stepJson) {
                this.stepJson = stepJson;
            }

            public YouXunServerInfo getYouXunServerInfo() {
                return youXunServerInfo;
            }

            public void setYouXunServerInfo(YouXunServerInfo youXunServerInfo) {
                this.youXunServerInfo = youXunServerInfo;
            }

            public Mqtt getMqtt() {
                return mqtt;
            }

            public void setMqtt(Mqtt mqtt) {
                this.mqtt = mqtt;
            }

            public boolean isInfoButtonCanClick() {
                return infoButtonCanClick;
            }

            public void setInfoButtonCanClick(boolean infoButtonCanClick) {
                this.infoButtonCanClick = infoButtonCanClick;
            }

            /**
             * Returns the Bitmap last set on this instance; a copy made by serializing and
             * restoring the object gets null here.
             */
            public Bitmap getHeadBitmap() {
                return headBitmap;
            }

            /**
             * Stores the reference only; the previous Bitmap is neither copied nor recycled here.
             */
            public void setHeadBitmap(Bitmap headBitmap) {
                this.headBitmap = headBitmap;
            }

            public StepJsonModel getStepJsonModel() {
                return stepJsonModel;
            }

            public void setStepJsonModel(StepJsonModel stepJsonModel) {
                this.stepJsonModel = stepJsonModel;
            }

            public StepModel getStepModel() {
                return stepModel;
            }

            public void setStepModel(StepModel stepModel) {
                this.stepModel = stepModel;
            }

            public Map getStepMapModel() {
                return stepMapModel;
            }

            public void setStepMapModel(Map stepMapModel) {
                this.stepMapModel = stepMapModel;
            }

            /**
             * Lists every own field except headBitmap, then appends the parent's toString as
             * super=..., so the inherited fields show at the end.
             */
            @Override
            public String toString() {
                return "PaperName{" +
                        "examWay='" + examWay + '\'' +
                        ", examType='" + examType + '\'' +
                        ", appShareShow='" + appShareShow + '\'' +
                        ", examSignOrderId='" + examSignOrderId + '\'' +
                        ", displayExamStartDateVal='" + displayExamStartDateVal + '\'' +
                        ", displayExamEndDateVal='" + displayExamEndDateVal + '\'' +
                        ", openSynData='" + openSynData + '\'' +
                        ", openDeviceCheck='" + openDeviceCheck + '\'' +
                        ", openCustomerService='" + openCustomerService + '\'' +
                        ", customerServiceTarget='" + customerServiceTarget + '\'' +
                        ", openLinkAnswer='" + openLinkAnswer + '\'' +
                        ", openQuestion='" + openQuestion + '\'' +
                        ", skipAnswerSheet='" + skipAnswerSheet + '\'' +
                        ", submitTarget='" + submitTarget + '\'' +
                        ", submitSec=" + submitSec +
                        ", openExamStopTip='" + openExamStopTip + '\'' +
                        ", examStopTipVal='" + examStopTipVal + '\'' +
                        ", tipStatus='" + tipStatus + '\'' +
                        ", tipVal='" + tipVal + '\'' +
                        ", delayTime='" + delayTime + '\'' +
                        ", faceType='" + faceType + '\'' +
                        ", memoryNum=" + memoryNum +
                        ", stepJson='" + stepJson + '\'' +
                        ", youXunServerInfo=" + youXunServerInfo +
                        ", mqtt=" + mqtt +
                        ", infoButtonCanClick=" + infoButtonCanClick +
                        ", stepJsonModel=" + stepJsonModel +
                        ", stepModel=" + stepModel +
                        ", stepMapModel=" + stepMapModel +
                        ", super=" + super.toString() +
                        '}';
            }
        }

        /**
         * Holds live exam fields, all strings except the int recordType and localAllRecord. Since
         * every field is a String or int, the whole object can be serialized.
         */
        public static class ExamLiveDto implements Serializable {

            private String examId;
            private String personId;
            private String examNum;
            private String personNum;
            private String clientType;
            private String channelName;
            /**
             * token and youxunKey are stored like the rest but left out of toString.
             */
            private String token;
            private String qrCode;
            private String startTime;
            private String endTime;
            /**
             * videoHeight and videoWith are strings, so they need parsing before any size
             * arithmetic.
             */
            private String videoHeight;
            private String videoWith;
            private String youxunKey;
            /**
             * recordType and localAllRecord are ints that read 0 when never set; the code here
             * gives no meaning to particular values.
             */
            private int recordType;
            private int localAllRecord;

            public String getExamId() {
                return examId;
            }

            public void setExamId(String examId) {
                this.examId = examId;
            }

            public String getPersonId() {
                return personId;
            }

            public void setPersonId(String personId) {
                this.personId = personId;
            }

            public String getExamNum() {
                return examNum;
            }

            public void setExamNum(String examNum) {
                this.examNum = examNum;
            }

            public String getPersonNum() {
                return personNum;
            }

            public void setPersonNum(String personNum) {
                this.personNum = personNum;
            }

            public String getClientType() {
                return clientType;
            }

            public void setClientType(String clientType) {
                this.clientType = clientType;
            }

            public String getChannelName() {
                return channelName;
            }

            public void setChannelName(String channelName) {
                this.channelName = channelName;
            }

            public String getToken() {
                return token;
            }

            public void setToken(String token) {
                this.token = token;
            }

            public String getQrCode() {
                return qrCode;
            }

            public void setQrCode(String qrCode) {
                this.qrCode = qrCode;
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

            public String getVideoHeight() {
                return videoHeight;
            }

            public void setVideoHeight(String videoHeight) {
                this.videoHeight = videoHeight;
            }

            public String getVideoWith() {
                return videoWith;
            }

            public void setVideoWith(String videoWith) {
                this.videoWith = videoWith;
            }

            public String getYouxunKey() {
                return youxunKey;
            }

            public void setYouxunKey(String youxunKey) {
                this.youxunKey = youxunKey;
            }

            public int getRecordType() {
                return recordType;
            }

            public void setRecordType(int recordType) {
                this.recordType = recordType;
            }

            public int getLocalAllRecord() {
                return localAllRecord;
            }

            public void setLocalAllRecord(int localAllRecord) {
                this.localAllRecord = localAllRecord;
            }

            @Override
            public String toString() {
                // Omits token and youxunKey; every other field appears in declaration order.
                return "ExamLiveDto{" +
                        "examId='" + examId + '\'' +
                        ", personId='" + personId + '\'' +
                        ", examNum='" + examNum + '\'' +
                        ", personNum='" + personNum + '\'' +
                        ", clientType='" + clientType + '\'' +
                        ", channelName='" + channelName + '\'' +
                        ", qrCode='" + qrCode + '\'' +
                        ", startTime='" + startTime + '\'' +
                        ", endTime='" + endTime + '\'' +
                        ", videoHeight='" + videoHeight + '\'' +
                        ", videoWith='" + videoWith + '\'' +
                        ", recordType=" + recordType +
                        ", localAllRecord=" + localAllRecord +
                        '}';
            }
        }

        /**
         * A URL and a clientType string; ExamLiveDto has its own clientType field, and nothing
         * here keeps the two equal.
         */
        public static class YouXunServerInfo implements Serializable {

            private String url;
            private String clientType;

            public String getUrl() {
                return url;
            }

            public void setUrl(String url) {
                this.url = url;
            }

            public String getClientType() {
                return clientType;
            }

            public void setClientType(String clientType) {
                this.clientType = clientType;
            }

            @Override
            public String toString() {
                return "YouXunServerInfo{" +
                        "url='" + url + '\'' +
                        ", clientType='" + clientType + '\'' +
                        '}';
            }
        }

        /**
         * Six plain strings; nothing here opens a connection or checks that they are complete, so
         * a partly filled object is allowed.
         */
        public static class Mqtt implements Serializable {

            private String nameSrvAddr;
            private String groupId;
            private String instanceId;
            private String akEnv;
            /**
             * Stored like the other fields, but it is the one field toString leaves out.
             */
            private String skEnv;
            private String topicId;

            public String getNameSrvAddr() {
                return nameSrvAddr;
            }

            public void setNameSrvAddr(String nameSrvAddr) {
                this.nameSrvAddr = nameSrvAddr;
            }

            public String getGroupId() {
                return groupId;
            }

            public void setGroupId(String groupId) {
                this.groupId = groupId;
            }

            public String getInstanceId() {
                return instanceId;
            }

            public void setInstanceId(String instanceId) {
                this.instanceId = instanceId;
            }

            public String getAkEnv() {
                return akEnv;
            }

            public void setAkEnv(String akEnv) {
                this.akEnv = akEnv;
            }

            public String getSkEnv() {
                return skEnv;
            }

            public void setSkEnv(String skEnv) {
                this.skEnv = skEnv;
            }

            public String getTopicId() {
                return topicId;
            }

            public void setTopicId(String topicId) {
                this.topicId = topicId;
            }

            @Override
            public String toString() {
                return "Mqtt{" +
                        "nameSrvAddr='" + nameSrvAddr + '\'' +
                        ", groupId='" + groupId + '\'' +
                        ", instanceId='" + instanceId + '\'' +
                        ", akEnv='" + akEnv + '\'' +
                        ", topicId='" + topicId + '\'' +
                        '}';
            }
        }
    }
}
