/*
 * Supplies the format pattern: one or more digits, hyphens, plus signs or whitespace, and nothing
 * else.
 */
package jp.telnezo.photon.module.validation;

/**
 * <p>電話番号形式検証モジュール</p>
 */
public class PhoneNumberFormatValidationModule extends AbstractFormatValidationModule {

	@Override
	protected String getPatternStr() {
		return "^[0-9\\-\\+\\s]+$";
	}

}
