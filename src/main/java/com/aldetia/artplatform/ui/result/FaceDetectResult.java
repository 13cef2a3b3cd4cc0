/*
 * Holds one detection outcome as an int code, a double confidence, a list of Double thresholds and
 * an is_fake flag. Unlike most types here it stands alone rather than extending BaseResult, so its
 * code is an int, not a string, and it has no message.
 */
package com.aldetia.artplatform.ui.result;

import java.util.List;

public class FaceDetectResult {

    private int code;
    private double confidence;
    private List<Double> thresholds;
    /**
     * The underscore name stays as it is, and the boolean getter follows it as isIs_fake; when
     * never set it reads false, as code and confidence read 0.
     */
    private boolean is_fake;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public double getConfidence() {
        return confidence;
    }

    public void setConfidence(double confidence) {
        this.confidence = confidence;
    }

    public List<Double> getThresholds() {
        return thresholds;
    }

    public void setThresholds(List<Double> thresholds) {
        this.thresholds = thresholds;
    }

    public boolean isIs_fake() {
        return is_fake;
    }

    public void setIs_fake(boolean is_fake) {
        this.is_fake = is_fake;
    }

    @Override
    public String toString() {
        return "FaceDetectResult{" +
                "code=" + code +
                ", confidence=" + confidence +
                ", thresholds=" + thresholds +
                ", is_fake=" + is_fake +
                '}';
    }
}
