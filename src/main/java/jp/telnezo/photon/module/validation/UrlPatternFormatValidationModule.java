/*
 * The pattern matches only ASCII letters, digits and common URL punctuation, including the empty
 * string.
 */
package jp.telnezo.photon.module.validation;

public class UrlPatternFormatValidationModule extends AbstractFormatValidationModule {
	@Override
	protected String getPatternStr() {
		return "^[a-zA-Z0-9\\-_.!~;/\\?:@&=\\+\\$,%]*$";
	}
}
