/*
 * Validates the action's parameters with FormValidator and turns the outcome into a ModuleResult.
 * execute resolves each paramJson value and its options map against the DTO, then passes them to
 * FormValidator together with the column settings and extraParamMap. It sets result code
 * validate_ok or validate_ng depending on whether any messages came back. An optional after map,
 * keyed by that code, can override the next path, the result type and the after parameters. The
 * dto field is set in execute and read by getDataMap and getActionParamMap, so both helpers depend
 * on execute running first.
 */
package jp.telnezo.photon.module.validation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.telnezo.photon.annotation.DefaultParamSetting;
import jp.telnezo.photon.annotation.ModuleParam;
import jp.telnezo.photon.annotation.ModuleVersion;
import jp.telnezo.photon.dto.ActionDto;
import jp.telnezo.photon.model.MapListParam;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;
import jp.telnezo.photon.util.LogUtil;
import jp.telnezo.photon.util.ParamUtil;

@ModuleVersion("1.0.0")
public class ValidateModule implements PhotonModule {
	/**
     * パラメータ配列
     */
    @ModuleParam(required=true)
    private Map<String, Object> paramJson;
    /**
     * 列名変換設定
     */
    @ModuleParam(required=false)
    private MapListParam columnSettings;
    /**
     * 後処理設定
     */
    @ModuleParam(required=false)
	private Map<String, Object> after;
    /**
     * 拡張パラメータ配列
     */
    @ModuleParam(required=false)
    private Map<String, Object> extraParamMap;

    /**
     * ページのエラーメッセージ追加フラグ
     */
    @ModuleParam(required=false)
    @DefaultParamSetting(transferType="static", transferVal="1")
    private int addPageMesgFlg;

	protected final LogUtil logger = new LogUtil(ValidateModule.class);

	ActionDto dto;

	@Override
	public ModuleResult execute(ModuleContext context) {
		dto = context.getDto();
		Map<String, Object> actionModule = context.getActionModule();
		String returnPrefix = (String)actionModule.get("return_prefix");
		List<Map<String, Object>> columnSettingList = null;

		if (getColumnSettings() != null) {
			columnSettingList = getColumnSettings().getParamList();
		}else {
			columnSettingList = new ArrayList<>();
		}
		// Without column settings an empty list is passed, so FormValidator never receives null.
		FormValidator validator = new FormValidator(dto.getTenantId(), returnPrefix, columnSettingList, extraParamMap);
		Map<String, Object> messages = validator.validate(getDataMap(), getActionParamMap(), dto);
		ModuleResult result = new ModuleResult();
		// With flag 0 only the error_field entry is passed on; the default of 1 passes every
		// message.
		if (addPageMesgFlg == 0) {
			Map<String, Object> errFieldMap = new HashMap<>();
			errFieldMap.put("error_field", messages.get("error_field"));
			result.setMessages(errFieldMap);
		} else {
			result.setMessages(messages);
		}
		// The outcome is taken from the full messages map, not the reduced one, so the flag never
		// changes ok or ng.
		if (messages.isEmpty()) {
			result.setResultCode("validate_ok");
			result.setResultType("continue");
			result.getReturnData().put("validate_result", "validate_ok");
		} else {
			result.setResultCode("validate_ng");
			result.setResultType("error");
			result.getReturnData().put("validate_result", "validate_ng");
		}

		if (after != null) {
			logger.info("　パラメータ[after]が設定されていたので、後処理を登録します。");
			// An entry for the current result code is optional; when one is present but lacks
			// result_type, the result type becomes null.
			Map<String, Object> mp = (Map<String, Object>)after.get(result.getResultCode());
			if (mp != null) {
				result.getReturnData().put("after_params", mp.get("params"));
				result.setNextPath((String)mp.get("next_path"));
				result.setResultType((String)mp.get("result_type"));
			}
		}

		return result;
	}

	/**
	 * LinkedHashMap keeps paramJson's order, so values reach the validator in configured order.
	 */
	protected Map<String, Object> getDataMap() {
		Map<String, Object> paramValues = new LinkedHashMap<>();

		if (paramJson != null) {
			for (Map.Entry<String, Object> param : paramJson.entrySet()) {
				paramValues.put(param.getKey(), ParamUtil.getParamObjectValueByType(param.getValue(), dto));
			}
		}

		return paramValues;
	}

	/**
	 * Each non-null paramJson value must be a Map; only those with an options key yield an entry,
	 * and each option value is resolved separately.
	 */
	protected Map<String, Map<String, Object>> getActionParamMap() {
		Map<String, Map<String, Object>> paramOptions = new HashMap<>();

		if (paramJson != null) {
			Object paramValue = null;
			Map<String, Object> paramMap = null;
			Map<String, Object> optionMap = null;
			Map<String, Object> optionValues = null;
			for (Map.Entry<String, Object> param : paramJson.entrySet()) {
				paramValue = param.getValue();
				if (paramValue != null){
					paramMap = (Map<String, Object>)paramValue;
					if (paramMap.containsKey("options")) {
						optionMap = (Map<String, Object>)paramMap.get("options");
						optionValues = new HashMap<>();
						for (Map.Entry<String, Object> option : optionMap.entrySet()) {
							optionValues.put(option.getKey(), ParamUtil.getParamObjectValueByType(option.getValue(), dto));
						}
						paramOptions.put(param.getKey(), optionValues);
					}
				}
			}
		}

		return paramOptions;
	}

	public Map<String, Object> getParamJson() {
		return paramJson;
	}

	public void setParamJson(Map<String, Object> paramJson) {
		this.paramJson = paramJson;
	}

	public int getAddPageMesgFlg() {
		return addPageMesgFlg;
	}
	public void setAddPageMesgFlg(int addPageMesgFlg) {
		this.addPageMesgFlg = addPageMesgFlg;
	}

	public MapListParam getColumnSettings() { return columnSettings; }
	public void setColumnSettings(MapListParam columnSettings) { this.columnSettings = columnSettings; }


	public Map<String, Object> getAfter() {
		return after;
	}

	public void setAfter(Map<String, Object> after) {
		this.after = after;
	}

	public Map<String, Object> getExtraParamMap(){ return extraParamMap; }
	public void setExtraParamMap(Map<String, Object> extraParamMap){ this.extraParamMap = extraParamMap; }
}
