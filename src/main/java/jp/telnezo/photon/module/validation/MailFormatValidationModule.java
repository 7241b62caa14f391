/*
 * Supplies a pattern for a local part, an @, and one or more dot-separated domain labels.
 */
package jp.telnezo.photon.module.validation;

public class MailFormatValidationModule extends AbstractFormatValidationModule {

	@Override
	protected String getPatternStr() {
		return "[\\w\\.\\+\\-]+@(?:[\\w\\-]+\\.)+[\\w\\-]+";
	}
}
