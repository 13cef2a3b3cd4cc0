/*
 * No added fields; only BaseResult's code and message.
 */
package com.aldetia.artplatform.ui.result;

public class IsRegistResult extends BaseResult {
}
