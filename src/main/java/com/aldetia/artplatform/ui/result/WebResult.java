/*
 * Holds five plain strings: an image, a select code, a page code, an id entity number and a phone.
 * It extends nothing and does no checks.
 */
package com.aldetia.artplatform.ui.result;

public class WebResult {

    /**
     * Only field missing from toString, so an image value never shows up in printed output.
     */
    private String img;
    private String selectCode;
    private String pageCode;
    private String idEntityNumber;
    private String phone;

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getSelectCode() {
        return selectCode;
    }

    public void setSelectCode(String selectCode) {
        this.selectCode = selectCode;
    }

    public String getPageCode() {
        return pageCode;
    }

    public void setPageCode(String pageCode) {
        this.pageCode = pageCode;
    }

    public String getIdEntityNumber() {
        return idEntityNumber;
    }

    public void setIdEntityNumber(String idEntityNumber) {
        this.idEntityNumber = idEntityNumber;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    @Override
    public String toString() {
        // Prints four of the five fields, with img left out.
        return "WebResult{" +
                "selectCode='" + selectCode + '\'' +
                ", pageCode='" + pageCode + '\'' +
                ", idEntityNumber='" + idEntityNumber + '\'' +
                ", phone='" + phone + '\'' +
                '}';
    }
}
