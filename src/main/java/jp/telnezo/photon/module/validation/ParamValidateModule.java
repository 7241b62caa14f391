/*
 * Validates a configured group of request parameters and turns the failures into a validate_ok or
 * validate_ng module result. execute stores the DTO and return prefix in fields.
 * getMapFromParamJson then resolves each paramJson entry into a value plus a validation set ID,
 * and validateParams loads those sets and their module classes before calling validateParam once
 * per parameter. Every failure becomes an ActionDtoMessage appended to errorMessageListMap, a map
 * from message type to message list that execute puts into the result. These fields are rebuilt on
 * each execute call, so the helpers work only after execute has set dto and run
 * getMapFromParamJson.
 */
package jp.telnezo.photon.module.validation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jp.telnezo.photon.annotation.ModuleParam;
import jp.telnezo.photon.annotation.ModuleVersion;
import jp.telnezo.photon.dto.ActionDto;
import jp.telnezo.photon.message.ActionDtoMessage;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleFactory;
import jp.telnezo.photon.module.ModuleRepository;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;
import jp.telnezo.photon.util.CheckUtil;
import jp.telnezo.photon.util.LogUtil;
import jp.telnezo.photon.util.MapUtil;
import jp.telnezo.photon.util.ParamUtil;
import jp.telnezo.photon.util.StringUtil;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;

/**
 * <p>パラメータバリデーションモジュール</p>
 */
@ModuleVersion("1.0.0")
@Deprecated
public class ParamValidateModule implements PhotonModule {

	/**
	 * 検証パラメータMap
	 */
	@ModuleParam(required = true)
	private Map<String, Object> paramJson;

	/**
	 * Each paramJson value is a map: its validation_set entry names the set to run, and the whole
	 * map is handed to ParamUtil to resolve the parameter's value.
	 */
	public Map<String, Object> getParamJson() {
		return paramJson;
	}

	public void setParamJson(Map<String, Object> paramJson) {
		this.paramJson = paramJson;
	}

	/**
	 * パラメータ名称Map
	 */
	@ModuleParam(required = false)
	private Map<String, Object> paramNames;

	/**
	 * Keys are parameter names. A non-null entry is resolved through ParamUtil into the display
	 * name used in messages; otherwise the key itself is shown.
	 */
	public Map<String, Object> getParamNames() {
		return paramNames;
	}

	public void setParamNames(Map<String, Object> paramNames) {
		this.paramNames = paramNames;
	}

	/**
	 * 後処理
	 */
	@ModuleParam(required = false)
	private Map<String, Object> after;

	/**
	 * Keyed by result code (validate_ok or validate_ng). execute copies the matching entry's
	 * params, next_path and result_type onto the result.
	 */
	public Map<String, Object> getAfter() {
		return after;
	}

	public void setAfter(Map<String, Object> after) {
		this.after = after;
	}


	/**
	 * エラー引き継ぎ
	 */
	@ModuleParam(required = false)
	private Map<String, Object> carryOverErrors;

	public Map<String, Object> getCarryOverErrors() {
		return carryOverErrors;
	}

	public void setCarryOverErrors(Map<String, Object> carryOverErrors) {
		this.carryOverErrors = carryOverErrors;
	}

	/**
	 * 拡張用パラメータMap
	 */
	@ModuleParam(required = false)
	private Map<String, Object> extraParamMap;
	
	/**
	 * When set, this map is merged hierarchically into every validation's params before the module
	 * sees them, so its keys reach all rules.
	 */
	public Map<String, Object> getExtraParamMap() {
		return extraParamMap;
	}
	
	public void setExtraParamMap(Map<String, Object> extraParamMap) {
		this.extraParamMap = extraParamMap;
	}

	/** loggerクラス */
	protected final LogUtil logger = new LogUtil(SingleValidator.class);

	/**
	 * Dto
	 */
	private ActionDto dto;

	/**
	 * リターンプレフィックス
	 */
	private String  returnPrefix;
	
	/**
	 * パラメータの検証IDリスト
	 */
	private Map<String, String> paramValidations;
	
	/**
	 * パラメータリスト
	 */
	private Map<String, Object> paramValues;

	/**
	 * エラーメッセージ
	 */
	private Map<String, Object> errorMessageListMap;

	/**
	 * 処理実行
	 *
	 * @param context モジュール実行コンテキスト
	 */
	@Override
	public ModuleResult execute(ModuleContext context) {
		dto = context.getDto();
		// Recreated on every call so that messages from an earlier execute do not carry into this
		// result.
		errorMessageListMap = new LinkedHashMap<String, Object>();
		Map<String, Object> actionModule = context.getActionModule();
		// return_prefix from the action module setting is stamped on every field message built by
		// generateMessageObj.
		returnPrefix = (String) actionModule.get("return_prefix");
		
		//パラメータリストを取得
		getMapFromParamJson();
		
		//パラメータを検証
		validateParams();

		ModuleResult result = new ModuleResult();
		result.setMessages(errorMessageListMap);

		// An empty map means no validation produced a message, so the run passes with a continue
		// result.
		if(errorMessageListMap.isEmpty()) {
			result.setResultCode("validate_ok");
			result.setResultType("continue");
			result.getReturnData().put("validate_result", "validate_ok");
		}else {
			result.setResultCode("validate_ng");
			result.setResultType("error");
			result.getReturnData().put("validate_result", "validate_ng");

			// On failure, a commonValidateError message is inserted at index 0 of the error_page
			// list, ahead of any error_page messages that a validation's message_type already
			// added.
			ActionDtoMessage pageError = new ActionDtoMessage();
			pageError.setMessageId("commonValidateError");
			pageError.setParams(new HashMap<String, Object>());
			this.addErrMsgListMap("error_page",pageError,0);
		}

		if(after != null) {
			logger.info("　パラメータ[after]が設定されていたので、後処理を登録します。");
			// Looks up the block for this outcome. For example, after = {validate_ng: {next_path:
			// ..., result_type: ...}} reroutes only failures, and a validate_ok run with no
			// validate_ok key keeps its continue result.
			Map<String ,Object> mp = (Map)after.get(result.getResultCode());
			if(mp != null) {
				result.getReturnData().put("after_params", mp.get("params"));//後処理アクションのパラメータ
				result.setNextPath((String) mp.get("next_path"));//後処理アクション
				// This replaces the type chosen above, so configuration can give a failed run a
				// type other than error.
				result.setResultType((String) mp.get("result_type"));//後処理アクションモジュールのタイプ
			}
		}

		return result;
	}

	/**
	 * パラメータの検証
	 */
	protected void validateParams() {
		//「検証セットID」のリストを重複を除き取得
		List<String> validationSetIdList = paramValidations.values().stream()
				.distinct().collect(Collectors.toList());
		
		ModuleRepository moduleRepository = ModuleRepository.newInstance();
		// Settings are looked up for the DTO's tenant and keyed by set ID; each parameter's set ID
		// must be present here for validateParam to find its validations.
		Map<String, Object> validationSetSettings = moduleRepository.getValidationSetSettings(dto.getTenantId(), validationSetIdList);
		List<String> moduleIdList = this.getModuleIdListFromValidationSetSettings(validationSetSettings);
		Map<String, Object> moduleSettings = moduleRepository.getModuleSettings(moduleIdList);
		// One module instance is created per module ID and shared by every parameter and
		// validation that names it, so validateParam must set name, value and params right before
		// each run.
		Map<String, AbstractValidationModule> moduleMap = moduleSettings.entrySet().stream().collect(
				Collectors.toMap(
						s -> s.getKey(),
						s -> {
							// module_class from the module settings goes to ModuleFactory and the
							// result is cast, so every configured class must extend
							// AbstractValidationModule.
							return (AbstractValidationModule) ModuleFactory.get(((Map<String, Object>) s.getValue()).get("module_class"));
						}));
		
		//パラメータリストをループ
		for (Map.Entry<String, Object> entry : paramValues.entrySet()) {

			//パラメータを検証
			validateParam(
					entry.getKey(), // フィールド名称
					entry.getValue(), // パラメータ
					(Map<String, Object>) validationSetSettings.get(paramValidations.get(entry.getKey())), // 検証セット
					moduleMap);
		}
	}

	/**
	 * パラメータの検証
	 * @param paramName フィールド名称
	 * @param paramValue パラメータ
	 * @param validationSetSetting 検証セット
	 * @param moduleMap モジュールマップ
	 */
	protected void validateParam(
			String paramName,
			Object paramValue,
			Map<String, Object> validationSetSetting,
			Map<String, AbstractValidationModule> moduleMap) {

		// The set's validations.list runs in order; an error ends the list early only when that
		// validation has is_last set to true.
		List<Map<String, Object>> validationList = (List<Map<String, Object>>) ((Map<String, Object>) validationSetSetting.get("validations")).get("list");
		AbstractValidationModule module = null;
		ModuleResult result = null;
		for(Map<String, Object> validation : validationList) {
			logger.info("　バリデーションモジュールID：" + validation.get("module_id"));
			// The shared instance still holds the state of the last parameter it checked, so
			// everything it reads is set again below.
			module = moduleMap.get(validation.get("module_id"));
			String name = paramName;
			// The display name is the paramNames entry resolved against the DTO when present, else
			// the raw parameter name.
			if(paramNames != null && paramNames.get(paramName) != null) {
				name = ParamUtil.getParamStrValueByType(paramNames.get(paramName), dto);
			}
			module.setParamName(name);
			//文字列以外の値は生の値として設定
			if(paramValue == null 
					|| (paramValue != null && paramValue instanceof String)) {
				module.setParamValue((String) paramValue);
				module.setParamRawValue(null);
			}else {
				module.setParamRawValue(paramValue);
				module.setParamValue(null);
			}
			// Blankness is judged on the original object, before it is split by type.
			boolean isBlankValue = CheckUtil.isBlankObject(paramValue);
			Map<String, Object> params = (Map<String, Object>) validation.get("params");
			
			//パラメータを拡張
			if(extraParamMap != null) {
				// The merged map replaces params both for the rule and for the executable check
				// below.
				params = MapUtil.mergeMapHierarchically(params, this.extraParamMap);
			}
			module.setRuleParams(params);

			//スキップ指定の場合
			Boolean dontCheckIfBlank = (Boolean) validation.get("skip_blank");
			// A missing skip_blank means blank values are still validated.
			if(dontCheckIfBlank == null) {
				dontCheckIfBlank = false;
			}	

			/**
			 * 実行条件を指定されたかどうかを判定
			 */
			if ((params != null) && !module.isExecutable(new ModuleContext(dto), params)) {
				logger.info("　　実行条件を満たしません。実行はスキップされました。");
				continue;
			}else if(dontCheckIfBlank && isBlankValue) {
				logger.info("　　実行はスキップされました。");
				continue;
			}else {
				// Reached only when neither the execution condition nor skip_blank skipped this
				// validation.
				ModuleContext context = new ModuleContext(dto);
				result = module.execute(context);

				//バリデーションエラー場合
				if(result.getResultType().equals("error")) {
					logger.info("　　バリデーションエラー");
					// validate_results returned by the module feeds result-type message
					// parameters; a module that returns none gives an empty map.
					Map<String, Object> validationResults = (Map<String, Object>) result.getReturnData().getOrDefault("validate_results", new HashMap<String, Object>());
					// The raw parameter name becomes the field code, and the display name is the
					// text used for name-type message parameters.
					this.generateMessageObj(paramName, name, validation.get("message"), validationResults);
					
					// --- 最後のバリデーションか
					boolean isLast = Boolean.TRUE.equals(validation.get("is_last"));
					// is_last ends only this parameter's list; the loop in validateParams goes on
					// with the next parameter.
					if(isLast) {
						break;	// --- 繰り返しを抜ける
					}
				}
			}
		}
	}

	/**
	 * 検証セットマップからモジュールIDリストを取得
	 * @param validationSetSettings 検証セットマップ
	 * @return モジュールIDリスト
	 */
	protected List<String> getModuleIdListFromValidationSetSettings(Map<String, Object> validationSetSettings) {
		// Flattens module_id values across all sets and drops repeats in first-seen order; e.g.
		// sets [required, length] and [required, phone] give [required, length, phone].
		List<String> moduleIdListList = new ArrayList<>();

		Map<String, Object> validations = null;
		List<Object> validationList = null;
		List<String> moduleIdList = null;
		for(Map.Entry<String, Object> setting : validationSetSettings.entrySet()) {
			validations = (Map<String, Object>) ((Map<String, Object>)setting.getValue()).get("validations");
			// Each setting must contain validations with a list, because both are dereferenced
			// directly.
			validationList = (List<Object>) validations.get("list");
			moduleIdList = validationList.stream()
					.map(s -> (String)((Map<String, Object>)s).get("module_id"))
					.collect(Collectors.toList());
			moduleIdListList.addAll(moduleIdList);
		}

		return moduleIdListList.stream().distinct().collect(Collectors.toList());

	}

	/**
	 * パラメータリストを取得
	 */
	protected void getMapFromParamJson() {
		// LinkedHashMap keeps paramJson's iteration order, which fixes the order in which
		// parameters are validated and their messages appended.
		paramValues = new LinkedHashMap<String, Object>();
		paramValidations = new HashMap<String, String>();
		
		// With no paramJson both maps stay empty, so no parameter is validated.
		if(paramJson != null) {
			Map<String, String> paramInfo = null;
			for (Map.Entry<String, Object> param : paramJson.entrySet()) {
				paramInfo = (Map<String, String>) param.getValue();
				// The whole entry map goes to ParamUtil, which resolves the value against the DTO;
				// the same map must also hold validation_set.
				paramValues.put(param.getKey(), ParamUtil.getParamObjectValueByType(param.getValue(), dto));
				paramValidations.put(param.getKey(), paramInfo.get("validation_set"));
			}
		}
	}

	/**
	 * エラーメッセージを作成
	 * @param formFieldCd フィールドコード
	 * @param formFieldName フィールド名
	 * @param messageSetting メッセージ設定
	 * @param validationResults バリデーション結果
	 */
	protected void generateMessageObj(
			String formFieldCd,
			String formFieldName,
			Object messageSetting,
			Map<String, Object> validationResults) {

		ActionDtoMessage ret = new ActionDtoMessage();
		ret.setReturnPrefix(returnPrefix);
		ret.setFormFieldCd(formFieldCd);
		//メッセージタイプの初期値はエラーフィールド
		String errorMessageType = SingleValidator.ErrorMessageType.ERROR_FIELD;

		Map<String, Object> setting = (Map<String, Object>) messageSetting;
		// An empty or missing message setting still yields a message, carrying only the return
		// prefix and field code.
		if(!MapUtils.isEmpty(setting)){
			ret.setMessageId(ParamUtil.getParamStrValueByType(setting.get("id"), dto));
			Map<String, Object> setParams = new HashMap<String, Object>();
			Map<String, Object> params = (Map<String, Object>) ParamUtil.getParamObjectValueByType(setting.get("param"), dto);

			String val = null;
			//メッセージタイプを取得
			if (!MapUtils.isEmpty((Map<String, Object>) setting.get("message_type"))) {
				val = ParamUtil.getParamStrValueByType(setting.get("message_type"), dto);
				if (!StringUtils.isEmpty(val)) {
					errorMessageType = val;
				}
			}

			//パラメータ設定
			if(params != null){
				for(Map.Entry<String, Object> param : params.entrySet()) {
					String type = (String)((Map<String, Object>)param.getValue()).get("type");
					String value = (String)((Map<String, Object>)param.getValue()).get("val");
					Map<String, Object> setParamItem = new HashMap<String, Object>();
					String returnVal = null;
					// The param spec's type decides the value: name uses the display name, form
					// reads the resolved value of the parameter named by val, result reads val
					// from validate_results (empty string when absent), and any other type is
					// copied unchanged.
					switch (type) {
					case "name":
						setParamItem.put("type", "static");
						setParamItem.put("val", formFieldName);
						setParams.put(param.getKey(), setParamItem);
						break;
					case "form":
						// Cast to String, so a form reference must point to a parameter whose
						// resolved value is a string or null.
						returnVal = (String)paramValues.get(value);
						setParamItem.put("type", "static");
						setParamItem.put("val", returnVal);
						setParams.put(param.getKey(), setParamItem);
						break;
					case "result":
						returnVal = StringUtil.defaultString(validationResults.getOrDefault(value, ""), "");
						setParamItem.put("type", "static");
						setParamItem.put("val", returnVal);
						setParams.put(param.getKey(), setParamItem);
						break;
					default:
						setParams.put(param.getKey(), param.getValue());
						break;
					}
				}
			}
			ret.setParams(setParams);
		}

		//エラーメッセージをエラーマップに追加
		this.addErrMsgListMap(errorMessageType, ret);
	}

	/**
	 * メッセージリストマップをエラーメッセージ末尾に追加
	 * @param type エラータイプ
	 * @param obj エラーメッセージ
	 */
	protected void addErrMsgListMap(String type, ActionDtoMessage obj) {
		// Messages with an empty type are dropped rather than stored under an empty key.
		if (StringUtils.isEmpty(type)) {
			return;
		}
		List<ActionDtoMessage> list = (List<ActionDtoMessage>) errorMessageListMap.get(type);
		if (list == null) {
			list = new ArrayList<ActionDtoMessage>();
		}
		list.add(obj);
		// put after add covers the new-list case; for an existing list it stores the same list
		// again.
		errorMessageListMap.put(type, list);
	}

	/**
	 * メッセージリストマップをエラーメッセージに追加
	 * @param type エラータイプ
	 * @param obj エラーメッセージ
	 * @param index 位置
	 */
	private void addErrMsgListMap(String type, ActionDtoMessage obj, int index) {
		if (StringUtils.isEmpty(type)) {
			return;
		}
		List<ActionDtoMessage> list = (List<ActionDtoMessage>)errorMessageListMap.get(type);
		if (list == null) {
			list = new ArrayList<ActionDtoMessage>();
		}
		// A negative index appends like the two-argument form; execute passes 0 so its page error
		// comes first.
		if (index >= 0) {
			list.add(index, obj);
		}else {
			list.add(obj);
		}
		errorMessageListMap.put(type, list);
	}
}
