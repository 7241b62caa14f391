/*
 * Supplies a pattern accepting only whitespace, ASCII letters, digits and symbols, and half-width
 * katakana and punctuation. An empty string also matches.
 */
package jp.telnezo.photon.module.validation;

/**
 * HalfKanaOnlyFormatValidationModule
 * 半角カナ形式バリデーションモジュール
 *
 */
public class HalfKanaOnlyFormatValidationModule extends AbstractFormatValidationModule {

	@Override
	protected String getPatternStr() {
		return "^[\\s 0-9a-zA-Z\\!\"\\#\\$\\%\\&\\(\\)\\*\\+\\,\\-\\.\\/\\:\\;\\<\\=\\>\\?\\[\\]\\^\\{\\|\\}\\~\\`\\\\\\_\\@\\｢\\｣\\･\\｡\\､ｰｦ-ﾟ]*$";
	}
}
