package com.aldetia.artplatform.ui.newexam;

import com.aldetia.artplatform.ui.practice.PracitceRecordQuestionSelectCallback;

/**
 * The answer-sheet callback of the exam screens; same shape as the practice record one.
 */
public interface ExamQuestionSelectCallback extends PracitceRecordQuestionSelectCallback {
}
