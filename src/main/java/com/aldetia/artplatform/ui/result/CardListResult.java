/*
 * Declares no fields, leaving only the inherited code and message.
 */
package com.aldetia.artplatform.ui.result;

public class CardListResult extends BaseResult {
}
