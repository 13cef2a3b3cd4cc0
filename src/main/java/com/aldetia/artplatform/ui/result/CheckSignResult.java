/*
 * An empty subclass, so only BaseResult's code and message apply.
 */
package com.aldetia.artplatform.ui.result;

public class CheckSignResult extends BaseResult {
}
