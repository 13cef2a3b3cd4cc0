/*
 * Holds nothing beyond the inherited code and message strings.
 */
package com.aldetia.artplatform.ui.result;

public class JobUserInfoResult extends BaseResult {
}
