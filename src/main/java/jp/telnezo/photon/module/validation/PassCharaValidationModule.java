/*
 * Checks a password value against one character rule chosen by a configured kind code. validate
 * reads pw_check_kind from the rule params when present and stores it and the value in the
 * module's fields. It then matches the kind against the PwType codes and runs the corresponding
 * CheckUtil test, failing only when that test fails.
 */
package jp.telnezo.photon.module.validation;

import java.util.Map;

import jp.telnezo.photon.annotation.ModuleParam;
import jp.telnezo.photon.annotation.ModuleVersion;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.util.CheckUtil;
import jp.telnezo.photon.util.ParamUtil;

/**
 * パスワードの文字種を確認するチェック
 */
@ModuleVersion("1.0.0")
public class PassCharaValidationModule extends AbstractValidationModule {
	
	/**
	 * パスワードの文字種タイプ（PwType参照）
	 */
	@ModuleParam(required = true)
	private String pwCheckKind;

	public String getPwCheckKind() {
		return pwCheckKind;
	}

	public void setPwCheckKind(String pwCheckKind) {
		this.pwCheckKind = pwCheckKind;
	}

	/**
	 * チェック対象値
	 */
	@ModuleParam(required = true)
	private String checkObject;
	
	public String getCheckObject() {
		return checkObject;
	}

	public void setCheckObject(String checkObject) {
		this.checkObject = checkObject;
	}
	
	/**
	 * パスワードの文字種タイプ
	 */
	public static class PwType{
		/**
		 * These codes are compared with equals against pwCheckKind; a kind matching none of them
		 * skips every check.
		 */
		private static final String HANKAKU_EIJI = "0";
		private static final String HANKAKU_EISUJI = "1";
		private static final String HANKAKU_EISUJI_MUST = "2";
		private static final String HANKAKU_EISU_KOMOJI_OMOJI_MUST = "3";
		private static final String HANKAKU_EISU_KIGOU = "4";
		private static final String HANKAKU_EISU_KIGOU_MUST = "5";
		private static final String HANKAKU_EISU_KOMOJI_OMOJI_KIGOU_MUST = "6";
	}
	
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
		boolean result = true;
		// Without pw_check_kind in ruleParams, both fields keep whatever values they already hold,
		// so checkObject is not refreshed from paramValue.
		if (ruleParams != null && ruleParams.containsKey("pw_check_kind")) {
			setPwCheckKind(ParamUtil.getParamStrValueByType(ruleParams.get("pw_check_kind"), context.getDto()));
			setCheckObject(paramValue);
		}

		// At most one branch runs, and result starts true, so an unknown or null kind passes any
		// value; e.g. kind "7" returns true.
		if(PwType.HANKAKU_EIJI.equals(getPwCheckKind())) {
			if(!CheckUtil.isAlphaCheck(getCheckObject())) {
				result = false;
			}
		}else if(PwType.HANKAKU_EISUJI.equals(getPwCheckKind())) {
			if(!CheckUtil.isAlphaNumCheck(getCheckObject())) {
				result = false;
			}
		}else if(PwType.HANKAKU_EISUJI_MUST.equals(getPwCheckKind())) {
			if(!CheckUtil.isAlphaNumCheckAll(getCheckObject())) {
				result = false;
			}
		}else if(PwType.HANKAKU_EISU_KOMOJI_OMOJI_MUST.equals(getPwCheckKind())) {
			if(!CheckUtil.isAlphaSizeNumCheckAll(getCheckObject())) {
				result = false;
			}
		}else if(PwType.HANKAKU_EISU_KIGOU.equals(getPwCheckKind())) {
			if(!CheckUtil.isAlphaNumSignCheckWithoutSpace(getCheckObject())) {
				result = false;
			}
		}else if(PwType.HANKAKU_EISU_KIGOU_MUST.equals(getPwCheckKind())) {
			if(!CheckUtil.isAlphaNumSignCheckAll(getCheckObject())) {
				result = false;
			}
		}else if(PwType.HANKAKU_EISU_KOMOJI_OMOJI_KIGOU_MUST.equals(getPwCheckKind())) {
			if(!CheckUtil.isAlphaSizeNumSignCheckAll(getCheckObject())) {
				result = false;
			}
		}

		//戻る
		return result;
	}
}
