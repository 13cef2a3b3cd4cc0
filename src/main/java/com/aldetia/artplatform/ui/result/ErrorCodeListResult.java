/*
 * No members of its own beyond BaseResult's code and message.
 */
package com.aldetia.artplatform.ui.result;

public class ErrorCodeListResult extends BaseResult {
}
