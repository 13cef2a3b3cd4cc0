package com.aldetia.artplatform.ui.model;

public class UploadListModel {

    private String fileUri;
    private double size;
    private long fullSize;
    private long currentSize;

    public String getFileUri() {
        return fileUri;
    }

    public void setFileUri(String fileUri) {
        this.fileUri = fileUri;
    }

    public double getSize() {
        return size;
    }

    public void setSize(double size) {
        this.size = size;
    }

    public long getFullSize() {
        return fullSize;
    }

    public void setFullSize(long fullSize) {
        this.fullSize = fullSize;
    }

    public long getCurrentSize() {
        return currentSize;
    }

    public void setCurrentSize(long currentSize) {
        this.currentSize = currentSize;
    }

    @Override
    public String toString() {
        return "UploadListModel{" +
                "fileUri='" + fileUri + '\'' +
                ", size=" + size +
                ", fullSize=" + fullSize +
                ", currentSize=" + currentSize +
                '}';
    }
}
