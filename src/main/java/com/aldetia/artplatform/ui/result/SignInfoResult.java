/*
 * Declares no members of its own, so it carries only what BaseResult defines.
 */
package com.aldetia.artplatform.ui.result;

public class SignInfoResult extends BaseResult {
}
