/*
 * Adds no fields; its state is BaseResult's code and message.
 */
package com.aldetia.artplatform.ui.result;

public class EntryFormSignUpResult extends BaseResult {
}
