/*
 * Adds nothing to BaseResult; it holds only the code and message.
 */
package com.aldetia.artplatform.ui.result;

public class AreaResult extends BaseResult {
}
