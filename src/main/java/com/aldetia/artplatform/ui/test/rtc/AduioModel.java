/*
 * Plain holder pairing a file URI string with a content string; both start null, and toString
 * prints them quoted, so an unset field shows as 'null'.
 */
package com.aldetia.artplatform.ui.test.rtc;

public class AduioModel {

    private String fileUri;
    private String content;

    public String getFileUri() {
        return fileUri;
    }

    public void setFileUri(String fileUri) {
        this.fileUri = fileUri;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        return "AduioModel{" +
                "fileUri='" + fileUri + '\'' +
                ", content='" + content + '\'' +
                '}';
    }
}
