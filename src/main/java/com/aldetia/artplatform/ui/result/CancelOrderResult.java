/*
 * Carries nothing beyond BaseResult's code and message strings.
 */
package com.aldetia.artplatform.ui.result;

public class CancelOrderResult extends BaseResult {
}
