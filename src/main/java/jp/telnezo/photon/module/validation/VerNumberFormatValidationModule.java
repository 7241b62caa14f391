/*
 * The pattern matches any run of digits and dots, including the empty string.
 */
package jp.telnezo.photon.module.validation;

public class VerNumberFormatValidationModule extends AbstractFormatValidationModule {
	@Override
	protected String getPatternStr() {
		return "^[0-9\\.]*$";
	}
}
