/*
 * An empty subclass carrying only BaseResult's code and message.
 */
package com.aldetia.artplatform.ui.result;

public class LevelResult extends BaseResult {
}
