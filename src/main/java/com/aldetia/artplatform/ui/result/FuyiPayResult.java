/*
 * Holds a single url string and does not extend BaseResult, so it has no code or message.
 */
package com.aldetia.artplatform.ui.result;

public class FuyiPayResult {

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return "FuyiPayResult{" +
                "url='" + url + '\'' +
                '}';
    }
}
