/*
 * Copies eight fields from one sign-up result at construction and never changes them; the id is
 * turned into text and the rest are kept as given. The raw orderStatus and isRefund codes have no
 * getters: isPaid and getStatusText turn them into the state the list shows.
 */
package com.aldetia.artplatform.ui.usercenter;

import com.aldetia.artplatform.ui.result.MySignUpListResult;

/**
 * One row of the order list: a sign-up with its payment state.
 */
public class Order {

    private String id;
    private String paperName;
    private String subjectName;
    private String levelName;
    private String cost;
    private String orderStatus;
    private String isRefund;
    private String examStartDateVal;

    public Order(MySignUpListResult.Data.PaperName sign) {
        // Joining onto "" gives the id's text form, whatever type getId returns.
        this.id = "" + sign.getId();
        this.paperName = sign.getPaperName();
        this.subjectName = sign.getSubjectName();
        this.levelName = sign.getLevelName();
        this.cost = sign.getCost();
        this.orderStatus = sign.getOrderStatus();
        this.isRefund = sign.getIsRefund();
        this.examStartDateVal = sign.getExamStartDateVal();
    }

    public String getId() {
        return id;
    }

    public String getPaperName() {
        return paperName;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public String getLevelName() {
        return levelName;
    }

    public String getCost() {
        return cost;
    }

    public String getExamStartDateVal() {
        return examStartDateVal;
    }

    public boolean isPaid() {
        return "2".equals(orderStatus);
    }

    /**
     * "2" is a completed sign-up, the state the exam lists keep.
     */
    public String getStatusText() {
        // Refund wins: a refunded order reads 已退款 even when orderStatus is "2"; otherwise "2"
        // gives 已支付, and any other value, null included, gives 待支付.
        if ("1".equals(isRefund)) {
            return "已退款";
        }
        return isPaid() ? "已支付" : "待支付";
    }
}
