/*
 * Accepts values made only of lowercase ASCII letters, digits and underscores, and the empty
 * string.
 */
package jp.telnezo.photon.module.validation;

public class AlphaLowercaseNumUnderberFormatValidationModule extends AbstractFormatValidationModule {
    protected String getPatternStr() {
        // 半角英小文字・数字・アンダーバー
        return "^[a-z0-9_]*$";
    }

}
