/*
 * Extends BaseResult with a nested Data block of temporary storage credentials and target: key id,
 * secret, security token, expiration, request id, bucket, endpoint and url. The outer toString
 * delegates to Data.toString, so what gets printed is decided there.
 */
package com.aldetia.artplatform.ui.result;

public class StsInfoResult extends BaseResult {

    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "StsInfoResult{" +
                "data=" + data +
                '}';
    }

    public static class Data {

        private String accessKeyId;
        private String accessKeySecret;
        private String securityToken;
        /**
         * Kept as the raw string; nothing here parses it or compares it with the clock, so any
         * expiry check has to happen where the credentials are used.
         */
        private String expiration;
        private String requestId;
        private String bucket;
        private String endpoint;
        private String url;

        public String getAccessKeyId() {
            return accessKeyId;
        }

        public void setAccessKeyId(String accessKeyId) {
            this.accessKeyId = accessKeyId;
        }

        public String getAccessKeySecret() {
            return accessKeySecret;
        }

        public void setAccessKeySecret(String accessKeySecret) {
            this.accessKeySecret = accessKeySecret;
        }

        public String getSecurityToken() {
            return securityToken;
        }

        public void setSecurityToken(String securityToken) {
            this.securityToken = securityToken;
        }

        public String getExpiration() {
            return expiration;
        }

        public void setExpiration(String expiration) {
            this.expiration = expiration;
        }

        public String getRequestId() {
            return requestId;
        }

        public void setRequestId(String requestId) {
            this.requestId = requestId;
        }

        public String getBucket() {
            return bucket;
        }

        public void setBucket(String bucket) {
            this.bucket = bucket;
        }

        public String getEndpoint() {
            return endpoint;
        }

        public void setEndpoint(String endpoint) {
            this.endpoint = endpoint;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        @Override
        public String toString() {
            // Leaves out accessKeySecret and securityToken, so printing or logging the object does
            // not show them; a new secret field added to Data should stay out of this string too.
            return "Data{" +
                    "accessKeyId='" + accessKeyId + '\'' +
                    ", expiration='" + expiration + '\'' +
                    ", requestId='" + requestId + '\'' +
                    ", bucket='" + bucket + '\'' +
                    ", endpoint='" + endpoint + '\'' +
                    ", url='" + url + '\'' +
                    '}';
        }
    }
}
