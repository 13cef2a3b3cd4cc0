/*
 * Single-method hook that asks an implementer to reload its list.
 */
package com.aldetia.artplatform.ui.exam;

public interface ExamRefreshCallback {
    void refreshList();
}
