/*
 * Validates a parameter by matching the whole value against the regular expression a subclass
 * supplies. A null value always fails.
 */
package jp.telnezo.photon.module.validation;

import java.util.Map;

import jp.telnezo.photon.module.ModuleContext;

/**
 * 正規表現によるフォーマットチェックモジュール
 */
public abstract class AbstractFormatValidationModule extends AbstractValidationModule {

	protected abstract String getPatternStr();

	public boolean validate(String paramName, Map<String, Object> ruleParams, String paramValue, ModuleContext context) {
		return paramValue != null && paramValue.matches(getPatternStr());
	}

}
