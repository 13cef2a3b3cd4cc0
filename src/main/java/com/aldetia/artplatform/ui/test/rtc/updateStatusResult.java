/*
 * Wraps one list of AduioModel under data, kept and returned by reference, with toString printing
 * the list's own text.
 */
package com.aldetia.artplatform.ui.test.rtc;

import java.util.List;

public class updateStatusResult {

    private List<AduioModel> data;

    public List<AduioModel> getData() {
        return data;
    }

    public void setData(List<AduioModel> data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "updateStatusResult{" +
                "data=" + data +
                '}';
    }
}
