/*
 * Plain holder for one question record: a long id, a String stem, an untyped detail and two long
 * show times, each stored and returned as given with no checks, plus toString for logs.
 */
package com.aldetia.artplatform.ui.test.rtc;

public class QuestionSingleResult {

    private long id;
    private String stem;
    /**
     * Typed as Object, so readers must cast it; toString prints it through its own toString, or
     * null if unset.
     */
    private Object detail;
    private long showStart;
    private long showEnd;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getStem() {
        return stem;
    }

    public void setStem(String stem) {
        this.stem = stem;
    }

    public Object getDetail() {
        return detail;
    }

    public void setDetail(Object detail) {
        this.detail = detail;
    }

    public long getShowStart() {
        return showStart;
    }

    public void setShowStart(long showStart) {
        this.showStart = showStart;
    }

    public long getShowEnd() {
        return showEnd;
    }

    public void setShowEnd(long showEnd) {
        this.showEnd = showEnd;
    }

    @Override
    public String toString() {
        return "QuestionSingleResult{" +
                "id=" + id +
                ", stem='" + stem + '\'' +
                ", detail=" + detail +
                ", showStart=" + showStart +
                ", showEnd=" + showEnd +
                '}';
    }
}
