/*
 * Supplies a pattern accepting only half-width or full-width katakana and the long-vowel mark. An
 * empty string matches.
 */
package jp.telnezo.photon.module.validation;

/**
 * KanaOnlyFormatValidationModule
 * カナ形式バリデーションモジュール
 *
 */
public class KanaOnlyFormatValidationModule extends AbstractFormatValidationModule {

	@Override
	protected String getPatternStr() {
		return "^[ｦ-ﾟァ-ヶー]*$";
	}
}
