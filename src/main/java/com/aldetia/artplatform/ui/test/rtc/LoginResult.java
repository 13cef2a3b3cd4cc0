/*
 * Data classes for a login reply, grouped as a namespace: the outer class has no fields of its
 * own. Its nested Exam, Person and TimeInfo hold exam settings, candidate identity and a time zone
 * name. Each is a mutable holder with a getter and setter per field and a toString for logging;
 * that toString prints every field except Person's token.
 */
package com.aldetia.artplatform.ui.test.rtc;

public class LoginResult {

    /**
     * Static nested class, so an Exam can be created without a LoginResult instance.
     */
    public static class Exam {

        private String id;
        private String num;
        private String examName;
        /**
         * Start and end times are raw strings; nothing here parses them or checks their order.
         */
        private String startTime;
        private String endTime;
        /**
         * Width, height and frame rate are primitive ints, so a value never set reads as 0 rather
         * than null.
         */
        private int videoWidth;
        private int videoHeight;
        private int videoFps;
        /**
         * Kept as a string, unlike the numeric video fields, and nothing here converts it.
         */
        private String faceFrequency;
        /**
         * Primitive long, so a delay that was never set reads as 0.
         */
        private long delayTime;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getNum() {
            return num;
        }

        public void setNum(String num) {
            this.num = num;
        }

        public String getExamName() {
            return examName;
        }

        public void setExamName(String examName) {
            this.examName = examName;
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

        public int getVideoWidth() {
            return videoWidth;
        }

        public void setVideoWidth(int videoWidth) {
            this.videoWidth = videoWidth;
        }

        public int getVideoHeight() {
            return videoHeight;
        }

        public void setVideoHeight(int videoHeight) {
            this.videoHeight = videoHeight;
        }

        public int getVideoFps() {
            return videoFps;
        }

        public void setVideoFps(int videoFps) {
            this.videoFps = videoFps;
        }

        public String getFaceFrequency() {
            return faceFrequency;
        }

        public void setFaceFrequency(String faceFrequency) {
            this.faceFrequency = faceFrequency;
        }

        public long getDelayTime() {
            return delayTime;
        }

        public void setDelayTime(long delayTime) {
            this.delayTime = delayTime;
        }

        @Override
        public String toString() {
            // String fields print in quotes and numeric fields without them, matching their types.
            return "Exam{" +
                    "id='" + id + '\'' +
                    ", num='" + num + '\'' +
                    ", examName='" + examName + '\'' +
                    ", startTime='" + startTime + '\'' +
                    ", endTime='" + endTime + '\'' +
                    ", videoWidth=" + videoWidth +
                    ", videoHeight=" + videoHeight +
                    ", videoFps=" + videoFps +
                    ", faceFrequency='" + faceFrequency + '\'' +
                    ", delayTime=" + delayTime +
                    '}';
        }
    }

    public static class Person {

        private String id;
        /**
         * The token is the one field left out of toString, so logging a Person does not print it.
         */
        private String token;
        private String num;
        private String photo;
        /**
         * idCard and qrCode are included in toString, so a logged Person shows them.
         */
        private String idCard;
        private String qrCode;
        private String room;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public String getNum() {
            return num;
        }

        public void setNum(String num) {
            this.num = num;
        }

        public String getPhoto() {
            return photo;
        }

        public void setPhoto(String photo) {
            this.photo = photo;
        }

        public String getIdCard() {
            return idCard;
        }

        public void setIdCard(String idCard) {
            this.idCard = idCard;
        }

        public String getQrCode() {
            return qrCode;
        }

        public void setQrCode(String qrCode) {
            this.qrCode = qrCode;
        }

        public String getRoom() {
            return room;
        }

        public void setRoom(String room) {
            this.room = room;
        }

        @Override
        public String toString() {
            // Fields print in quotes, so an unset field appears as 'null' in the log.
            return "Person{" +
                    "id='" + id + '\'' +
                    ", num='" + num + '\'' +
                    ", photo='" + photo + '\'' +
                    ", idCard='" + idCard + '\'' +
                    ", qrCode='" + qrCode + '\'' +
                    ", room='" + room + '\'' +
                    '}';
        }
    }

    public static class TimeInfo {

        /**
         * Stored as a plain string with no TimeZone lookup, so an unknown zone name is kept as it
         * is.
         */
        private String timeZone;

        public String getTimeZone() {
            return timeZone;
        }

        public void setTimeZone(String timeZone) {
            this.timeZone = timeZone;
        }

        @Override
        public String toString() {
            return "TimeInfo{" +
                    "timeZone='" + timeZone + '\'' +
                    '}';
        }
    }
}
