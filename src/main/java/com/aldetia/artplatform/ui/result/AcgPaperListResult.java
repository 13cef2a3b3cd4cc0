/*
 * Declares no fields, so it holds just BaseResult's code and message.
 */
package com.aldetia.artplatform.ui.result;

public class AcgPaperListResult extends BaseResult {
}
