package com.aldetia.artplatform.ui.model;

import java.io.Serializable;
import java.util.List;

public class StepModel implements Serializable {

    private List<examBeginListModel> examBeginList;

    public List<examBeginListModel> getExamBeginList() {
        return examBeginList;
    }

    public void setExamBeginList(List<examBeginListModel> examBeginList) {
        this.examBeginList = examBeginList;
    }

    @Override
    public String toString() {
        return "StepModel{" +
                "examBeginList=" + examBeginList +
                '}';
    }

    public static class examBeginListModel implements Serializable {

        private String name;
        private List<StepListModel> stepList;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public List<StepListModel> getStepList() {
            return stepList;
        }

        public void setStepList(List<StepListModel> stepList) {
            this.stepList = stepList;
        }

        @Override
        public String toString() {
            return "examBeginListModel{" +
                    "name='" + name + '\'' +
                    ", stepList=" + stepList +
                    '}';
        }
    }
}
