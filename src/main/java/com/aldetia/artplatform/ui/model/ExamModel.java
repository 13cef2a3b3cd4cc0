/*
 * Holds one exam's descriptive data as a mutable, serializable bean: place names and codes,
 * category names, sign-up and exam dates kept as strings, limits and counts as longs, and lists of
 * groups, URLs and file entries. Every getter returns the stored field itself, and every setter
 * stores its argument as given, so a list handed in or read out is shared with the model and later
 * changes to it show through. Nothing is validated or derived. Unset object fields stay null and
 * unset numeric fields stay 0. The inner FileList describes one entry of fileList and is tied to
 * the ExamModel instance it was created from.
 */
package com.aldetia.artplatform.ui.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ExamModel implements Serializable {
    /**
     * A long here, while the other models in this document keep a field of this name as a String,
     * so moving a value between them needs explicit conversion.
     */
    private long bId;
    /**
     * No range check is made, so zero and negative values are stored as given.
     */
    private long examMin;
    private String name;
    private String area;
    private String cityCode;
    private String cityName;
    private String provinceName;
    private String provinceCode;
    private String typeName;
    private String subjectName;
    private String levelName;
    private String zipUrl;
    private String alipayUrl;
    private String reviewType;
    /**
     * Serializing this model also writes each GroupListModel element, so it succeeds only if every
     * element actually stored is serializable at run time.
     */
    private ArrayList<GroupListModel> groupList;
    /**
     * Raw ArrayList: elements aren't type-checked when stored, and readers of getUrlList must cast
     * each element themselves, failing with ClassCastException on a mismatch.
     */
    private ArrayList urlList;
    private String ruleWordUrl;
    private String ruleVideoUrl;
    /**
     * Each entry is an inner FileList, so it also carries a hidden reference to an ExamModel.
     */
    private ArrayList<FileList> fileList;
    private String alipayAccount;
    /**
     * Kept as text, so any arithmetic needs the caller to parse it, and an empty or non-numeric
     * value fails at that parse, not here.
     */
    private String cost;
    private long paperVer;
    /**
     * These four date values are plain strings with no parsing or ordering check, so a start later
     * than its end is stored unchanged and any comparison is up to the caller.
     */
    private String signEndDateVal;
    private String signStartDateVal;
    private String examStartDateVal;
    private String examEndDateVal;
    /**
     * These three longs read 0 until set, which callers can't tell apart from a value of 0 that
     * was explicitly set.
     */
    private long passScore;
    private long localPersonNum;
    private long otherPersonNum;
    /**
     * The only double in the model; toString leaves it out, so logged output of an exam doesn't
     * show it.
     */
    private double score;

    /**
     * Returns the stored list, not a copy: adding or removing entries through it changes this
     * model directly.
     */
    public ArrayList<FileList> getFileList() {
        return fileList;
    }

    public void setFileList(ArrayList<FileList> fileList) {
        this.fileList = fileList;
    }

    /**
     * Returns the raw list, so element reads need a cast, and changes made through it affect this
     * model.
     */
    public ArrayList getUrlList() {
        return urlList;
    }

    public void setUrlList(ArrayList urlList) {
        this.urlList = urlList;
    }

    public String getReviewType() {
        return reviewType;
    }

    public void setReviewType(String reviewType) {
        this.reviewType = reviewType;
    }

    public String getCityCode() {
        return cityCode;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getProvinceCode() {
        return provinceCode;
    }

    public void setProvinceCode(String provinceCode) {
        this.provinceCode = provinceCode;
    }

    public String getProvinceName() {
        return provinceName;
    }

    public void setProvinceName(String provinceName) {
        this.provinceName = provinceName;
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

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public long getbId() {
        return bId;
    }

    public void setbId(long bId) {
        this.bId = bId;
    }

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public String getExamEndDateVal() {
        return examEndDateVal;
    }

    public void setExamEndDateVal(String examEndDateVal) {
        this.examEndDateVal = examEndDateVal;
    }

    public long getExamMin() {
        return examMin;
    }

    public void setExamMin(long examMin) {
        this.examMin = examMin;
    }

    public String getExamStartDateVal() {
        return examStartDateVal;
    }

    public void setExamStartDateVal(String examStartDateVal) {
        this.examStartDateVal = examStartDateVal;
    }

    public ArrayList<GroupListModel> getGroupList() {
        return groupList;
    }

    public void setGroupList(ArrayList<GroupListModel> groupList) {
        this.groupList = groupList;
    }

    public String getLevelName() {
        return levelName;
    }

    public void setLevelName(String levelName) {
        this.levelName = levelName;
    }

    public long getLocalPersonNum() {
        return localPersonNum;
    }

    public void setLocalPersonNum(long localPersonNum) {
        this.localPersonNum = localPersonNum;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getOtherPersonNum() {
        return otherPersonNum;
    }

    public void setOtherPersonNum(long otherPersonNum) {
        this.otherPersonNum = otherPersonNum;
    }

    public long getPaperVer() {
        return paperVer;
    }

    public void setPaperVer(long paperVer) {
        this.paperVer = paperVer;
    }

    public long getPassScore() {
        return passScore;
    }

    public void setPassScore(long passScore) {
        this.passScore = passScore;
    }

    public String getRuleVideoUrl() {
        return ruleVideoUrl;
    }

    public void setRuleVideoUrl(String ruleVideoUrl) {
        this.ruleVideoUrl = ruleVideoUrl;
    }

    public String getRuleWordUrl() {
        return ruleWordUrl;
    }

    public void setRuleWordUrl(String ruleWordUrl) {
        this.ruleWordUrl = ruleWordUrl;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public String getSignEndDateVal() {
        return signEndDateVal;
    }

    public void setSignEndDateVal(String signEndDateVal) {
        this.signEndDateVal = signEndDateVal;
    }

    public String getSignStartDateVal() {
        return signStartDateVal;
    }

    public void setSignStartDateVal(String signStartDateVal) {
        this.signStartDateVal = signStartDateVal;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getZipUrl() {
        return zipUrl;
    }

    public void setZipUrl(String zipUrl) {
        this.zipUrl = zipUrl;
    }

    /**
     * Builds the text by concatenation, so null fields print as null, and list fields print
     * through ArrayList.toString, which calls each element's own toString; for example, fileList
     * with one entry prints as [FileList{url='…', md5='…', bakUrl='…'}].
     */
    @Override
    public String toString() {
        return "ExamModel{" +
                "alipayAccount='" + alipayAccount + '\'' +
                ", alipayUrl='" + alipayUrl + '\'' +
                ", area='" + area + '\'' +
                ", bId=" + bId +
                ", cityCode='" + cityCode + '\'' +
                ", cityName='" + cityName + '\'' +
                ", cost='" + cost + '\'' +
                ", examEndDateVal='" + examEndDateVal + '\'' +
                ", examMin=" + examMin +
                ", examStartDateVal='" + examStartDateVal + '\'' +
                ", reviewType='" + reviewType + '\'' +
                ", groupList=" + groupList +
                ", levelName='" + levelName + '\'' +
                ", localPersonNum=" + localPersonNum +
                ", name='" + name + '\'' +
                ", otherPersonNum=" + otherPersonNum +
                ", paperVer=" + paperVer +
                ", passScore=" + passScore +
                ", provinceCode='" + provinceCode + '\'' +
                ", provinceName='" + provinceName + '\'' +
                ", ruleVideoUrl='" + ruleVideoUrl + '\'' +
                ", ruleWordUrl='" + ruleWordUrl + '\'' +
                ", signEndDateVal='" + signEndDateVal + '\'' +
                ", signStartDateVal='" + signStartDateVal + '\'' +
                ", subjectName='" + subjectName + '\'' +
                ", typeName='" + typeName + '\'' +
                ", zipUrl='" + zipUrl + '\'' +
                ", urlList=" + urlList +
                ", fileList=" + fileList +
                '}';
    }

    /**
     * Non-static inner class: an instance is created as exam.new FileList(), holds an implicit
     * reference to that ExamModel, and serializing it also serializes the whole enclosing model.
     */
    public class FileList implements Serializable{
        private String url;
        /**
         * Stored as given; nothing here computes it or checks it against a file.
         */
        private String md5;
        private String bakUrl;

        public String getBakUrl() {
            return bakUrl;
        }

        public void setBakUrl(String bakUrl) {
            this.bakUrl = bakUrl;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getMd5() {
            return md5;
        }

        public void setMd5(String md5) {
            this.md5 = md5;
        }

        /**
         * Leaves out the enclosing model, which keeps ExamModel.toString from recursing back into
         * itself when it prints fileList.
         */
        @Override
        public String toString() {
            return "FileList{" +
                    "url='" + url + '\'' +
                    ", md5='" + md5 + '\'' +
                    ", bakUrl='" + bakUrl + '\'' +
                    '}';
        }
    }
}
