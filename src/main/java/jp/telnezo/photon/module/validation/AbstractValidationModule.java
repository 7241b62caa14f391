package jp.telnezo.photon.module.validation;

import java.util.HashMap;
import java.util.Map;

import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;

/**
 * <p>検証モジュールの基底クラス</p>
 * FormValidator などが検証対象の値とルールパラメータをセットしてから execute を呼び出す。
 * 検証に失敗すると結果種別 error を返し、返却データに validate_results と message を入れる。
 */
public abstract class AbstractValidationModule implements PhotonModule {

	/** パラメータ名(画面の項目名) */
	private String paramName;

	/** パラメータの値(文字列の場合) */
	private String paramValue;

	/** パラメータの値(文字列以外の場合) */
	private Object paramRawValue;

	/** ルールパラメータ(検証セットの params) */
	private Map<String, Object> ruleParams;

	/** 項目ごとのオプション(param_json の options) */
	private Map<String, Object> actionParams;

	/** 検証対象フォームの全値 */
	private Map<String, Object> paramMap;

	/** 結果をキャッシュしてよいか */
	private boolean cacheable;

	/** 結果キャッシュ */
	private Map<String, Object> resultCacheMap;

	/** 検証結果(メッセージパラメータ result で参照する) */
	private Map<String, Object> validateResults;

	/** メッセージ */
	private String message;

	/**
	 * 文字列の値を検証する
	 *
	 * @param paramName  パラメータ名
	 * @param ruleParams ルールパラメータ
	 * @param paramValue パラメータの値
	 * @param context モジュール実行コンテキスト
	 * @return 正しければ true
	 */
	public abstract boolean validate(String paramName, Map<String, Object> ruleParams, String paramValue, ModuleContext context);

	/**
	 * 文字列以外の値を検証する(既定では文字列にして validate する)
	 *
	 * @param paramName  パラメータ名
	 * @param ruleParams ルールパラメータ
	 * @param paramValue パラメータの値
	 * @param context モジュール実行コンテキスト
	 * @return 正しければ true
	 */
	public boolean validateObjectValue(String paramName, Map<String, Object> ruleParams, Object paramValue, ModuleContext context) {
		return validate(paramName, ruleParams, paramValue == null ? null : String.valueOf(paramValue), context);
	}

	/**
	 * 検証を実行する
	 *
	 * @param context モジュール実行コンテキスト
	 * @return 成功なら validate_ok / continue、失敗なら validate_ng / error
	 */
	@Override
	public ModuleResult execute(ModuleContext context) {
		validateResults = new HashMap<>();
		boolean valid = paramRawValue != null
				? validateObjectValue(paramName, ruleParams, paramRawValue, context)
				: validate(paramName, ruleParams, paramValue, context);
		ModuleResult result = new ModuleResult();
		result.setResultCode(valid ? "validate_ok" : "validate_ng");
		if (!valid) {
			result.setResultType("error");
			result.getReturnData().put("validate_results", validateResults);
			result.getReturnData().put("message", message);
		}
		return result;
	}

	public void setParamName(String paramName) {
		this.paramName = paramName;
	}

	public String getParamValue() {
		return paramValue;
	}

	public void setParamValue(String paramValue) {
		this.paramValue = paramValue;
	}

	public void setParamRawValue(Object paramRawValue) {
		this.paramRawValue = paramRawValue;
	}

	public void setRuleParams(Map<String, Object> ruleParams) {
		this.ruleParams = ruleParams;
	}

	public void setActionParams(Map<String, Object> actionParams) {
		this.actionParams = actionParams;
	}

	public Map<String, Object> getParamMap() {
		return paramMap;
	}

	public void setParamMap(Map<String, Object> paramMap) {
		this.paramMap = paramMap;
	}

	public boolean isCacheable() {
		return cacheable;
	}

	public void setCacheable(boolean cacheable) {
		this.cacheable = cacheable;
	}

	public Map<String, Object> getResultCacheMap() {
		return resultCacheMap;
	}

	public void setResultCacheMap(Map<String, Object> resultCacheMap) {
		this.resultCacheMap = resultCacheMap;
	}

	public void setValidateResults(Map<String, Object> validateResults) {
		this.validateResults = validateResults;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
