/*
 * Validates a form, given as a map of field codes to values, against validation sets configured
 * per field, and collects error messages grouped by message type. The constructor reads the column
 * settings, loads the sets and their module settings from ModuleRepository, and creates one module
 * instance per module ID. validate then runs every module in each field's set in list order. It
 * records failures through generateMessageObj and addErrMsgListMap into errorMessageListMap. That
 * map, valueMap and the per-module result cache persist across validate calls on the same instance
 * until clearMessages or a new validate replaces them.
 */
package jp.telnezo.photon.module.validation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jp.telnezo.photon.dto.ActionDto;
import jp.telnezo.photon.message.ActionDtoMessage;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleFactory;
import jp.telnezo.photon.module.ModuleRepository;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.util.CheckUtil;
import jp.telnezo.photon.util.LogUtil;
import jp.telnezo.photon.util.MapUtil;
import jp.telnezo.photon.util.ParamUtil;
import jp.telnezo.photon.util.StringUtil;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;

public class FormValidator {

	/**
	 * Maps field_cd to field_name, the display name passed to modules and used in "name" message
	 * parameters.
	 */
	private Map<String, String> paramNames;
	/**
	 * Maps field_cd to validation_set_id. A field code absent here gets no validation set, so
	 * validateParam skips it.
	 */
	private Map<String, String> paramValidationSetIdMap;
	private Map<String, Object> validationSetSettings;
	/**
	 * Holds one shared module instance per module ID, so every field using that module overwrites
	 * its setters before each execute.
	 */
	private Map<String, AbstractValidationModule> moduleMap;
	private String returnPrefix;
	/**
	 * Maps message type to a list of ActionDtoMessage. It is a LinkedHashMap, so types keep the
	 * order in which their first message arrived.
	 */
	private Map<String, Object> errorMessageListMap;
	/**
	 * Holds the whole form being validated, so modules and "form" parameters can read other
	 * fields' values.
	 */
	private Map<String, Object> valueMap;
	private Map<String, Object> extraParamMap;
	/**
	 * Maps module ID to that module's result cache, kept across validate calls when caching is
	 * requested.
	 */
	private Map<String, Map<String, Object>> resultCacheMap;

	protected final LogUtil logger = new LogUtil(FormValidator.class);

	/**
	 * These are the keys of errorMessageListMap. This class only writes ERROR_PAGE and ERROR_FIELD
	 * itself, but a message_type setting can supply any non-empty type.
	 */
	public static final class ErrorMessageType {
		public static final String INFO_PAGE = "info_page";
		public static final String INFO_FIELD = "info_field";
		public static final String ERROR_PAGE = "error_page";
		public static final String ERROR_FIELD = "error_field";
	}

	public FormValidator(String tenantId, String returnPrefix, List<Map<String, Object>> columnSettingList) {
		this(tenantId, returnPrefix, columnSettingList, null);
	}

	/**
	 * Collectors.toMap without a merge function throws IllegalStateException if two column
	 * settings share a field_cd. Settings without validation_set_id map to the empty string, which
	 * is still looked up as a set ID.
	 */
	@SuppressWarnings("unchecked")
	public FormValidator(String tenantId, String returnPrefix
			, List<Map<String, Object>> columnSettingList, Map<String, Object> extraParam) {

		// ID -> カラム名
		Map<String, String> paramNames = columnSettingList.stream()
		 	.collect(
		    Collectors.toMap(
		        s -> StringUtil.defaultString(s.get("field_cd"), ""),
		        s -> StringUtil.defaultString(s.get("field_name"), "")));

		// ID -> バリデーションセットID
		Map<String, String> paramValidationSetIdMap = columnSettingList.stream()
		 	.collect(
		    Collectors.toMap(
		        s -> StringUtil.defaultString(s.get("field_cd"), ""),
		        s -> StringUtil.defaultString(s.get("validation_set_id"), "")));

		// バリデーションセットIDリスト
		List<String> validationSetIdList = columnSettingList.stream()
			.map(s -> StringUtil.defaultString(s.get("validation_set_id"), ""))
			.distinct()
			.collect(Collectors.toList());

		ModuleRepository moduleRepository = ModuleRepository.newInstance();

		/* バリデーションセットID -> バリデーションセット各種設定情報 Map */
		Map<String, Object> validationSetSettings = moduleRepository.getValidationSetSettings(tenantId, validationSetIdList);

		/* モジュールIDリストの取得 */
		List<String> moduleIdList = getModuleIdListFromValidationSetSettings(validationSetSettings);

		/* モジュールID -> モジュール各種設定情報 Map */
		Map<String, Object> moduleSettings = moduleRepository.getModuleSettings(moduleIdList);

		/* モジュールID -> モジュールインスタンス Map */
		Map<String, AbstractValidationModule> moduleMap = moduleSettings.entrySet().stream().collect(
			    Collectors.toMap(
			        s -> s.getKey(),
			        s -> (AbstractValidationModule) ModuleFactory.get(((Map<String, Object>) s.getValue()).get("module_class"))));

		this.paramNames = paramNames;
		this.paramValidationSetIdMap = paramValidationSetIdMap;
		this.validationSetSettings = validationSetSettings;
		this.moduleMap = moduleMap;
		this.returnPrefix = returnPrefix;
		this.errorMessageListMap = new LinkedHashMap<String, Object>();
		this.valueMap = new HashMap<String, Object>();
		this.extraParamMap = extraParam;
		this.resultCacheMap = new HashMap<String, Map<String, Object>>();
	}


	/**
	 * Validates without adding a page-level message and without result caching.
	 */
	public Map<String, Object> validate(Map<String, Object> paramValueMap, ActionDto dto) {
		return validate(paramValueMap, new HashMap<String, Map<String, Object>>(), dto, false, false);
	}


	/**
	 * Validates with per-field action parameters, adds a page-level error on failure, and does not
	 * cache results.
	 */
	public Map<String, Object> validate(Map<String, Object> paramValueMap
			, Map<String, Map<String, Object>> actionParamMap, ActionDto dto) {
		return validate(paramValueMap, actionParamMap, dto, true, false);
	}


	/**
	 * Returns the live errorMessageListMap, which also holds messages from earlier calls unless
	 * clearMessages ran in between. Every field is checked even after one fails, so all errors are
	 * collected.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> validate(Map<String, Object> paramValueMap
			, Map<String, Map<String, Object>> actionParamMap, ActionDto dto, boolean withPageMessage, boolean isResultCacheable) {
		// Set before the loop because convertRuleParam and generateMessageObj read other fields
		// from valueMap while each field is validated.
		this.valueMap = paramValueMap;
		if (actionParamMap == null) {
			actionParamMap = new HashMap<String, Map<String, Object>>();
		}

		boolean validateResult = true;
		for (Map.Entry<String, Object> entry: paramValueMap.entrySet()) {
			String fieldCd = entry.getKey();
			// Falls back to the field code when no display name is configured.
			String fieldName = (paramNames != null && paramNames.containsKey(fieldCd)) ? paramNames.get(fieldCd) : fieldCd ;
			if(!validateParam(
						fieldCd
						, fieldName
						, entry.getValue()
						, (Map<String, Object>) validationSetSettings.get(paramValidationSetIdMap.get(entry.getKey()))
						, actionParamMap.getOrDefault(entry.getKey(), new HashMap<String, Object>())
						, moduleMap
						, dto
						, isResultCacheable
			)) {
				validateResult = false;
			}
		}

		if(!validateResult && withPageMessage) {
			ActionDtoMessage pageError = new ActionDtoMessage();
			pageError.setMessageId("commonValidateError");
			pageError.setParams(new HashMap<String, Object>());
			// Index 0 puts the page-level error ahead of any ERROR_PAGE messages already
			// collected.
			addErrMsgListMap(ErrorMessageType.ERROR_PAGE, pageError, 0);
		}

		return errorMessageListMap;
	}


	/**
	 * Returns false if any module in the set returned result type "error". A missing setting or
	 * missing validations.list counts as passing. Modules run in list order, and a failing module
	 * with is_last set stops the rest for this field.
	 */
	@SuppressWarnings("unchecked")
	protected boolean validateParam(String formFieldCd
				, String paramName
				, Object paramValue
				, Map<String, Object> validationSetSetting
				, Map<String, Object> actionParams
				, Map<String, AbstractValidationModule> moduleMap
				, ActionDto dto
				, boolean isResultCacheable) {
		boolean validateResult = true;

		if (validationSetSetting == null) {
			return validateResult;
		}
		List<Map<String, Object>> validationList =
				(List<Map<String, Object>>) MapUtils.getObject(MapUtils.getMap(validationSetSetting, "validations"), "list");
		if (validationList == null) {
			return validateResult;
		}

		logger.info(String.format("チェック対象：formFieldCd：%s、paramName：%s、paramValue：%s", formFieldCd, paramName, paramValue));
		AbstractValidationModule module = null;
		ModuleResult result = null;
		for (Map<String, Object> validation : validationList) {
			logger.info("　バリデーションモジュールID：" + validation.get("module_id"));
			module = moduleMap.get(validation.get("module_id"));

			// 呼び出し先モジュールにも結果キャッシュ可否状態を伝える
			module.setCacheable(isResultCacheable);

			// 初回はキャッシュの箱をセット
			Map<String, Object> moduleResultCacheMap = null;
			if (isResultCacheable) {
				// On first use a fresh map is handed to the module. It is only stored in
				// resultCacheMap after the module executes, so skipped steps do not register it.
				moduleResultCacheMap = this.resultCacheMap.getOrDefault(validation.get("module_id"), new HashMap<String, Object>());

				// MAX 100件保持（超過時は全件クリア）
				if (moduleResultCacheMap.size() >= 100 ) {
					moduleResultCacheMap.clear();
				}
			}
			// With caching off this passes null, so a module never sees a cache left from a
			// cacheable run.
			module.setResultCacheMap(moduleResultCacheMap);

			// 入力パラメータをセット
			module.setParamMap(this.valueMap);
			module.setParamName(paramName);
			// 文字列パラメータの場合、文字列処理用変数へセット
			if (paramValue == null || (paramValue != null && paramValue instanceof String)) {
				module.setParamValue((String) paramValue);
				module.setParamRawValue(null);
			// 文字列以外の場合、文字列以外処理用変数へセット
			} else {
				module.setParamRawValue(paramValue);
				module.setParamValue(null);
			}
			boolean isBlankValue = CheckUtil.isBlankObject(paramValue);

			// 汎用パラメータをセット
			module.setActionParams(actionParams);
			Map<String, Object> params = (Map<String, Object>) validation.get("params");
			if(this.extraParamMap != null) {
				// Extra parameters are merged into every rule's params, so each validation step
				// sees them.
				params = MapUtil.mergeMapHierarchically(params, this.extraParamMap);
			}
			module.setRuleParams(params);
			Boolean dontCheckIfBlank = (Boolean) validation.get("skip_blank");
			if (dontCheckIfBlank == null) {
				dontCheckIfBlank = Boolean.valueOf(false);
			}

			// 実行条件の設定があった場合実行判定をする
			Map<String, Object> ruleParams = convertRuleParams(formFieldCd, paramName, params, dto);
			if (ruleParams != null) {
				if (!module.isExecutable(new ModuleContext(dto), ruleParams)) {
					logger.info("　　実行条件を満たしません。実行はスキップされました。");
					continue;
				}
			}

			// With skip_blank true, a blank value, as judged by CheckUtil.isBlankObject, is
			// neither executed nor reported.
			if(dontCheckIfBlank.booleanValue() && isBlankValue) {
				logger.info("　　実行はスキップされました。");
				continue;
			}

			ModuleContext context = new ModuleContext(dto);
			result = module.execute(context);

			// 結果キャッシュ可能状態の場合はキャッシュ格納状態を取得
			if (isResultCacheable) {
				// Reads the cache back because the module may have replaced or filled it during
				// execute.
				moduleResultCacheMap = module.getResultCacheMap();
				this.resultCacheMap.put(StringUtil.defaultString(validation.get("module_id"), ""), moduleResultCacheMap);
			}

			// Any result type other than "error" counts as passing this step.
			if(!result.getResultType().equals("error")) {
				continue;
			}
			validateResult = false;
			logger.info("　　バリデーションエラー");
			Map<String, Object> validationResults = (Map<String, Object>) result.getReturnData().getOrDefault("validate_results", new HashMap<String, Object>());
			generateMessageObj(formFieldCd, paramName, validation.get("message"), validationResults, dto);
			boolean isLast = Boolean.TRUE.equals(validation.get("is_last"));

			if(isLast) {
				break;
			}
		}

		return validateResult;
	}


	@SuppressWarnings("unchecked")
	protected List<String> getModuleIdListFromValidationSetSettings(Map<String, Object> validationSetSettings) {
		List<String> moduleIdListList = new ArrayList<String>();

		Map<String, Object> validations = null;
		List<Object> validationList = null;
		List<String> moduleIdList = null;

		for (Map.Entry<String, Object> setting : validationSetSettings.entrySet()) {
			validations =
				(Map<String, Object>) ((Map<String, Object>) setting.getValue()).get("validations");
			if (validations != null) {
				validationList = (List<Object>)validations.get("list");
				if (validationList != null) {
					moduleIdList = validationList.stream().map(s -> (String)((Map<String, Object>)s).get("module_id")).collect(Collectors.toList());
					moduleIdListList.addAll(moduleIdList);
				}
			}
		}

		return moduleIdListList.stream().distinct().collect(Collectors.toList());
	}


	/**
	 * Rewrites the condition parameters only when *check_cond_layout* is present. Each entry of
	 * *check_target_values*.transfer_val is resolved through convertRuleParam, and transfer_type
	 * defaults to "static_json". Without the condition key the result is an empty map.
	 */
	@SuppressWarnings("unchecked")
	protected Map<String, Object> convertRuleParams(String formFieldCd
			, String paramName, Map<String, Object> ruleParams, ActionDto dto) {
		if (ruleParams == null) return null;

		String condFieldName = "*check_cond_layout*";
		String targetFieldName = "*check_target_values*";
		Map<String, Object> convertedRuleParams = new HashMap<>();
		if (ruleParams.containsKey(condFieldName)) {
			Map<String, Object> targetMap = (Map<String, Object>)ruleParams.get(targetFieldName);
			Map<String, Object> valMap = (Map<String, Object>)targetMap.getOrDefault("transfer_val", new HashMap<>());
			Map<String, Object> newMap = new HashMap<>();
			for (Map.Entry<String, Object> entry : valMap.entrySet()) {
				newMap.put(entry.getKey(), convertRuleParam(entry.getKey(), (Map<String, Object>)entry.getValue(), dto));
			}

			convertedRuleParams.put(condFieldName, ruleParams.get(condFieldName));
			Map<String, Object> convertedTargetValueMap = new HashMap<>();
			convertedTargetValueMap.put("transfer_type", targetMap.getOrDefault("transfer_type", "static_json"));
			convertedTargetValueMap.put("transfer_val", newMap);
			convertedRuleParams.put(targetFieldName, convertedTargetValueMap);
		}

		return convertedRuleParams;
	}


	/**
	 * Returns param unchanged if type or val is missing, otherwise a copy. Type "name" becomes
	 * static with the paramName argument, and "form" becomes static with the named field's current
	 * value. For example, {type:"form", val:"age"} with age="20" gives {type:"static", val:"20"}.
	 */
	protected Map<String, Object> convertRuleParam(String paramName, Map<String, Object> param, ActionDto dto) {
		String type = (String)param.get("type");
		String value = (String)param.get("val");

		if (type == null || value == null) return param;

		Map<String, Object> setParamItem = new HashMap<>();
		for (Map.Entry<String, Object> entry : param.entrySet()) {
			setParamItem.put(entry.getKey(), entry.getValue());
		}
		String returnVal = null;
		switch(type) {
		case "name":
			setParamItem.put("type", "static");
			setParamItem.put("val", paramName);
			break;
		case "form":
			returnVal = (String) this.valueMap.get(value);
			setParamItem.put("type", "static");
			setParamItem.put("val", returnVal);
			break;
		default:
			setParamItem.put("type", type);
			setParamItem.put("val", value);
			break;
		}

		return setParamItem;
	}


	/**
	 * Builds a field message for a failed step. Its id is resolved from the message setting, and
	 * its type defaults to ERROR_FIELD, overridden only when message_type is a non-empty map
	 * resolving to a non-empty string. With an empty setting, a message with no id or params is
	 * still added.
	 */
	@SuppressWarnings("unchecked")
	private void generateMessageObj(String formFieldCd, String formFieldName, Object messageSetting
			, Map<String, Object> validationResults, ActionDto dto) {
		ActionDtoMessage ret = new ActionDtoMessage();
		ret.setReturnPrefix(this.returnPrefix);
		ret.setFormFieldCd(formFieldCd);
		String errorMessageType  = ErrorMessageType.ERROR_FIELD;
		Map<String, Object> setting = (Map<String, Object>) messageSetting;

		if(!MapUtils.isEmpty(setting)) {
			ret.setMessageId(ParamUtil.getParamStrValueByType(setting.get("id"), dto));
			Map<String, Object> setParams = new HashMap<String, Object>();
			Map<String, Object> params = (Map<String, Object>) ParamUtil.getParamObjectValueByType(setting.get("param"), dto);
			if(!MapUtils.isEmpty((Map<String, Object>) setting.get("message_type"))) {
				String val = ParamUtil.getParamStrValueByType(setting.get("message_type"), dto);
				if (!StringUtils.isEmpty(val)) {
					errorMessageType = val;
				}
			}
			if (params != null) {
				for (Map.Entry<String, Object> param : params.entrySet()) {
					String type = (String) ((Map<String, Object>)param.getValue()).get("type");
					String value = (String) ((Map<String, Object>)param.getValue()).get("val");
					Map<String, Object> setParamItem = new HashMap<String, Object>();
					String returnVal = null;
					// Parameters become static values. "name" gives the field's display name,
					// "form" gives another field's value, and "result" gives the module's
					// validate_results entry, or "" if absent. Other types pass through
					// unresolved.
					switch(type) {
					case "name":
						setParamItem.put("type", "static");
						setParamItem.put("val", formFieldName);
						setParams.put(param.getKey(), setParamItem);
						break;
					case "form":
						returnVal = (String) this.valueMap.get(value);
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
		this.addErrMsgListMap(errorMessageType, ret);
	}


	/**
	 * An empty type is ignored. A non-negative index inserts at that position, so it must not
	 * exceed the list size, and -1 appends.
	 */
	private void addErrMsgListMap(String type, ActionDtoMessage obj, int index) {
		if (StringUtils.isEmpty(type)) return;

		@SuppressWarnings("unchecked")
		List<ActionDtoMessage> list = (List<ActionDtoMessage>) errorMessageListMap.get(type);
		if(list == null) {
			list = new ArrayList<ActionDtoMessage>();
		}
		if (index >= 0) {
			list.add(index, obj);
		} else {
			list.add(obj);
		}
		errorMessageListMap.put(type, list);
	}


	private void addErrMsgListMap(String type, ActionDtoMessage obj) {
		this.addErrMsgListMap(type, obj, -1);
	}

	/**
	 * Replaces the map rather than clearing it, so a map returned by an earlier validate keeps its
	 * contents.
	 */
	public void clearMessages() {
		this.errorMessageListMap = new LinkedHashMap<String, Object>();
	}

	public void setExtraParamMap(Map<String, Object> extraParamMap) {
		this.extraParamMap = extraParamMap;
	}

}
