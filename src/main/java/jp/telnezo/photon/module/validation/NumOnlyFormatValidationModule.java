/*
 * Supplies a pattern accepting only ASCII digits 0 to 9. An empty string also matches.
 */
package jp.telnezo.photon.module.validation;

/**
 * NumOnlyFormatValidationModule
 * 数値形式バリデーションモジュール
 *
 */
public class NumOnlyFormatValidationModule extends AbstractFormatValidationModule {


	@Override
	protected String getPatternStr() {
		return "^[0-9]*$";
	}
}
