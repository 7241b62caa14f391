/*
 * Fails a missing value: a null or zero-length string, or a raw object that
 * CheckUtil.isBlankObject reports as blank.
 */
package jp.telnezo.photon.module.validation;

import java.util.Map;

import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.util.CheckUtil;

/**
 * <p>空検証モジュール</p>
 */
public class RequiredValidationModule extends AbstractValidationModule{

	/**
	 * 条件を判定
	 *
	 * @param paramName  パラメータ名
	 * @param ruleParams ルールパラメータ
	 * @param paramValue パラメータの値
	 * @param context モジュール実行コンテキスト
	 */
	@Override
	public boolean validate(String paramName, Map<String, Object> ruleParams, String paramValue, ModuleContext context) {
		// Only length zero counts as empty, so a string of spaces passes.
		if (paramValue == null || paramValue.isEmpty()) {
			return false;
		}

		return true;
	}

	@Override
	public boolean validateObjectValue(String paramName, Map<String, Object> ruleParams, Object paramValue, ModuleContext context) {
		return !CheckUtil.isBlankObject(paramValue);
	}

}
