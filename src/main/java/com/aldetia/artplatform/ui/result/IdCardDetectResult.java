/*
 * Adds no members; all fields and behavior come from BaseResult.
 */
package com.aldetia.artplatform.ui.result;

public class IdCardDetectResult extends BaseResult {
}
