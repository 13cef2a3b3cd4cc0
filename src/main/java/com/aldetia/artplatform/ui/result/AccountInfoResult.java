/*
 * Carries only the code and message strings inherited from BaseResult.
 */
package com.aldetia.artplatform.ui.result;

public class AccountInfoResult extends BaseResult {
}
