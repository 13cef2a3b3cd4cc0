/*
 * Adds no fields to BaseResult's code and message.
 */
package com.aldetia.artplatform.ui.result;

public class LiveInfoResult extends BaseResult {
}
