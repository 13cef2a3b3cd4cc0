/*
 * Pairs the inherited code and message with a Data that declares no fields but is Serializable;
 * Data keeps Object's toString, which prints only a class name and hash.
 */
package com.aldetia.artplatform.ui.result;

import java.io.Serializable;

public class InfoResult extends BaseResult {

    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "InfoResult{" +
                "data=" + data +
                '}';
    }

    public static class Data implements Serializable {
    }
}
