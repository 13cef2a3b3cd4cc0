/*
 * Holds an exam number and a person number as plain strings and extends nothing.
 */
package com.aldetia.artplatform.ui.result;

public class ScanResult {

    /**
     * Both fields stay null until set, and toString then prints the text null inside the quotes.
     */
    private String examNum;
    private String personNum;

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

    @Override
    public String toString() {
        return "ScanResult{" +
                "examNum='" + examNum + '\'' +
                ", personNum='" + personNum + '\'' +
                '}';
    }
}
