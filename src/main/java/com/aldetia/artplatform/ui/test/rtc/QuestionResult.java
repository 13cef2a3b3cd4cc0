/*
 * Declares an empty class with no fields or methods of its own.
 */
package com.aldetia.artplatform.ui.test.rtc;

public class QuestionResult {
}
