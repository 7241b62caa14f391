/*
 * The pattern matches one or more digits or hyphens, so an empty string fails.
 */
package jp.telnezo.photon.module.validation;

public class ZipFormatValidationModule extends AbstractFormatValidationModule {
	@Override
	protected String getPatternStr() {
		return "^[0-9\\-]+$";
	}
}
