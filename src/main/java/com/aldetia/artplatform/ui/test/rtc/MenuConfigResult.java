/*
 * Plain mutable record of eight fields, each with a getter and setter that store and return the
 * value as given, plus toString for logs. Nothing is validated, so the strings and steps stay null
 * and the numbers stay 0 until set.
 */
package com.aldetia.artplatform.ui.test.rtc;

import com.aldetia.artplatform.ui.result.Steps;

import java.util.List;

public class MenuConfigResult {

    private String type;
    private String title;
    private String zhCn;
    private int index;
    /**
     * Both times are raw longs; nothing fixes their unit or checks that endTime is not before
     * startTime.
     */
    private long startTime;
    private long endTime;
    private String msg;
    /**
     * setSteps keeps the caller's list itself and getSteps hands back that same list, so edits on
     * either side show through.
     */
    private List<Steps> steps;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getZhCn() {
        return zhCn;
    }

    public void setZhCn(String zhCn) {
        this.zhCn = zhCn;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public List<Steps> getSteps() {
        return steps;
    }

    public void setSteps(List<Steps> steps) {
        this.steps = steps;
    }

    @Override
    public String toString() {
        // Strings print inside single quotes and numbers bare; an unset string prints as 'null'.
        return "MenuConfigResult{" +
                "type='" + type + '\'' +
                ", title='" + title + '\'' +
                ", zhCn='" + zhCn + '\'' +
                ", index=" + index +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", msg='" + msg + '\'' +
                ", steps=" + steps +
                '}';
    }
}
