/*
 * Holds just the code and message inherited from BaseResult.
 */
package com.aldetia.artplatform.ui.result;

public class DetectResult extends BaseResult {
}
