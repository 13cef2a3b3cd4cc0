/*
 * Nests a list of entries under the inherited code and message: Data wraps an ArrayList of
 * PaperName, and each PaperName carries an int lessonId, a name and an orderStatus string. Nothing
 * here filters, sorts or removes duplicates, so the list keeps whatever order and entries it was
 * given.
 */
package com.aldetia.artplatform.ui.result;

import java.util.ArrayList;

public class MyCourseListResult extends BaseResult {

    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "MyCourseListResult{" +
                "data=" + data +
                '}';
    }

    public static class Data {

        /**
         * Null, not empty, until setList runs, so loops over getList() need a guard.
         */
        private ArrayList<PaperName> list;

        public ArrayList<PaperName> getList() {
            return list;
        }

        public void setList(ArrayList<PaperName> list) {
            this.list = list;
        }

        @Override
        public String toString() {
            return "Data{" +
                    "list=" + list +
                    '}';
        }

        /**
         * A different class from MySignUpListResult.Data.PaperName despite the shared name; the
         * two are unrelated, so imports must pick the right one.
         */
        public static class PaperName {

            /**
             * A primitive int, so a lessonId never set reads 0.
             */
            private int lessonId;
            private String name;
            private String orderStatus;

            public int getLessonId() {
                return lessonId;
            }

            public void setLessonId(int lessonId) {
                this.lessonId = lessonId;
            }

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public String getOrderStatus() {
                return orderStatus;
            }

            public void setOrderStatus(String orderStatus) {
                this.orderStatus = orderStatus;
            }

            @Override
            public String toString() {
                return "PaperName{" +
                        "lessonId=" + lessonId +
                        ", name='" + name + '\'' +
                        ", orderStatus='" + orderStatus + '\'' +
                        '}';
            }
        }
    }
}
