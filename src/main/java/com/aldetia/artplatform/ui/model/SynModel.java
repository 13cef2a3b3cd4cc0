/*
 * Holds one submission record: a user id, paper type, start date string and a JSON text of answer
 * entries. Setting the JSON text also parses it. After each call to setJsonData, answerData holds
 * the entries parsed from that string until setAnswerData replaces it. Each array element becomes
 * one inner JsonData holding five string fields read by fixed keys.
 */
package com.aldetia.artplatform.ui.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SynModel implements Serializable {
    private String uid;

    private String paperType;

    private String startDateVal;

    // JSON array of answer entries, parsed into answerData
    private String jsonData;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getPaperType() {
        return paperType;
    }

    public void setPaperType(String paperType) {
        this.paperType = paperType;
    }

    public String getStartDateVal() {
        return startDateVal;
    }

    public void setStartDateVal(String startDateVal) {
        this.startDateVal = startDateVal;
    }

    public String getJsonData() {
        return jsonData;
    }

    public void setJsonData(String jsonData) {
        // The raw string is stored before parsing, so getJsonData returns it even when parsing
        // fails. Example: a two-element array yields a two-entry answerData list in array order.
        this.jsonData = jsonData;

        ArrayList<JsonData> arrayList = new ArrayList<>();

        JSONArray jsonArray;
        // A malformed array, or an element missing any of the five keys, throws JSONException,
        // which is printed and swallowed. Entries parsed before the failure stay in the list, and
        // an unparseable string leaves the list empty.
        try {
            jsonArray = new JSONArray(this.jsonData);
            for (int index=0; index<jsonArray.length(); index++) {
                JSONObject jsonObject = jsonArray.getJSONObject(index);
                JsonData jsonData_ = new JsonData();
                jsonData_.setPaperQuestionId(jsonObject.getString("paperQuestionId"));
                jsonData_.setQuestionId(jsonObject.getString("questionId"));
                jsonData_.setQuestionVer(jsonObject.getString("questionVer"));
                jsonData_.setSelectIds(jsonObject.getString("selectIds"));
                jsonData_.setQuestionType(jsonObject.getString("questionType"));

                arrayList.add(jsonData_);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The new list is assigned even after a parse error, so answerData never keeps entries
        // from an earlier call.
        this.setAnswerData(arrayList);
    }

    private  ArrayList<JsonData> answerData;

    public ArrayList<JsonData> getAnswerData() {
        return answerData;
    }

    public void setAnswerData(ArrayList<JsonData> answerData) {
        this.answerData = answerData;
    }

    /**
     * Non-static inner class: each instance keeps a reference to the SynModel that created it. It
     * is therefore built from inside an instance, as setJsonData does, and serializing it also
     * serializes that outer object.
     */
    public class JsonData implements Serializable {

        private String paperQuestionId;

        private String questionId;

        private String questionVer;

        private String selectIds;

        private String questionType;

        public String getPaperQuestionId() {
            return paperQuestionId;
        }

        public void setPaperQuestionId(String paperQuestionId) {
            this.paperQuestionId = paperQuestionId;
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

        public String getSelectIds() {
            return selectIds;
        }

        public void setSelectIds(String selectIds) {
            this.selectIds = selectIds;
        }

        public String getQuestionType() {
            return questionType;
        }

        public void setQuestionType(String questionType) {
            this.questionType = questionType;
        }

        @Override
        public String toString() {
            return "JsonData{" +
                    "paperQuestionId='" + paperQuestionId + '\'' +
                    ", questionId='" + questionId + '\'' +
                    ", questionVer='" + questionVer + '\'' +
                    ", selectIds='" + selectIds + '\'' +
                    ", questionType='" + questionType + '\'' +
                    '}';
        }
    }

    /**
     * Prints the raw JSON string, not the parsed answerData list.
     */
    @Override
    public String toString() {
        return "SynModel{" +
                "uid='" + uid + '\'' +
                ", paperType='" + paperType + '\'' +
                ", startDateVal='" + startDateVal + '\'' +
                ", jsonData=" + jsonData +
                '}';
    }
}
