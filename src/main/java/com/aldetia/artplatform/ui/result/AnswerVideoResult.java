/*
 * Wraps one video URL in a nested Data object beside the inherited code and message. Callers reach
 * it through getData().getVideoUrl(), which needs a null check because data stays null until
 * setData runs.
 */
package com.aldetia.artplatform.ui.result;

public class AnswerVideoResult extends BaseResult {

    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "AnswerVideoResult{" +
                "data=" + data +
                '}';
    }

    public static class Data {

        private String videoUrl;

        public String getVideoUrl() {
            return videoUrl;
        }

        public void setVideoUrl(String videoUrl) {
            this.videoUrl = videoUrl;
        }

        @Override
        public String toString() {
            return "Data{" +
                    "videoUrl='" + videoUrl + '\'' +
                    '}';
        }
    }
}
