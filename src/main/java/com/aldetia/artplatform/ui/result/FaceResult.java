/*
 * Only the inherited code and message; no fields of its own.
 */
package com.aldetia.artplatform.ui.result;

public class FaceResult extends BaseResult {
}
