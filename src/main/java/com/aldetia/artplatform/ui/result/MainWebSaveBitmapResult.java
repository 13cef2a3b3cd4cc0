/*
 * Holds one string, imgStr, with no toString override and no BaseResult parent.
 */
package com.aldetia.artplatform.ui.result;

public class MainWebSaveBitmapResult {

    private String imgStr;

    public String getImgStr() {
        return imgStr;
    }

    public void setImgStr(String imgStr) {
        this.imgStr = imgStr;
    }
}
