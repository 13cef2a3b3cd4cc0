/*
 * No fields of its own, only the inherited code and message.
 */
package com.aldetia.artplatform.ui.result;

public class AtaJwtResult extends BaseResult {
}
