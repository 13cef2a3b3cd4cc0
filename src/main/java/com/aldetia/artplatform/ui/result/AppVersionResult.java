/*
 * Pairs BaseResult's code and message with a nested Data holding three strings: a version, a
 * content text and a URL. Data starts null and each of its strings stays null until set, so
 * readers check both levels before use.
 */
package com.aldetia.artplatform.ui.result;

public class AppVersionResult extends BaseResult {

    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "AppVersionResult{" +
                "data=" + data +
                '}';
    }

    public static class Data {

        private String version;
        private String content;
        private String url;

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        @Override
        public String toString() {
            // Each value sits between single quotes, so a field never set prints as 'null' inside
            // the quotes.
            return "Data{" +
                    "version='" + version + '\'' +
                    ", content='" + content + '\'' +
                    ", url='" + url + '\'' +
                    '}';
        }
    }
}
