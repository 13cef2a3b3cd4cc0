/*
 * Receives the running index of a tapped question cell.
 */
package com.aldetia.artplatform.ui.practice;

public interface PracitceRecordQuestionSelectCallback {
    void onQuestionSelectCallback(final int number);
}
