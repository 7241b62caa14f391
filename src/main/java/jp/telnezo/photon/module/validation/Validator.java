/*
 * Runs configured validation sets against a map of parameter values and collects error messages
 * per parameter. The constructor maps each column setting's field_cd to a display name and a
 * validation set id, loads those sets for the tenant, and creates one module instance per module
 * id they reference. validate finds each parameter's set and runs its modules in list order
 * through validateParam, which honours execution conditions, skip_blank and is_last, and builds
 * each message with generateMessage. Module instances are shared across parameters, so every run
 * overwrites their name, value, rule parameters and message.
 */
package jp.telnezo.photon.module.validation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jp.telnezo.photon.dto.ActionDto;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleFactory;
import jp.telnezo.photon.module.ModuleRepository;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.util.LogUtil;
import jp.telnezo.photon.util.ParamUtil;

import org.apache.commons.lang.StringUtils;

public class Validator {

	private Map<String, String> paramNames;
	private Map<String, String> paramValidationSetIdMap;
	private Map<String, Object> validationSetSettings;
	private Map<String, AbstractValidationModule> moduleMap;

	protected final LogUtil logger = new LogUtil(SingleValidator.class);

	public Validator(String tenantId, List<Map<String, Object>> columnSettingList) {
		// Collectors.toMap throws IllegalStateException when two settings share a field_cd; a
		// missing key becomes the string "null".
		Map<String, String> paramNames = columnSettingList.stream().collect(Collectors.toMap(s -> String.valueOf(s.get("field_cd")), s -> String.valueOf(s.get("field_name"))));
		Map<String, String> paramValidationSetIdMap = columnSettingList.stream().collect(Collectors.toMap(s -> String.valueOf(s.get("field_cd")), s -> String.valueOf(s.get("validation_set_id"))));
		// Deduplicated so each set id is requested once.
		List<String> validationSetIdList = columnSettingList.stream().map(s -> String.valueOf(s.get("validation_set_id"))).distinct().collect(Collectors.toList());

		ModuleRepository moduleRepository = ModuleRepository.newInstance();
		Map<String, Object> validationSetSettings = moduleRepository.getValidationSetSettings(tenantId, validationSetIdList);
		List<String> moduleIdList = getModuleIdListFromValidationSetSettings(validationSetSettings);
		Map<String, Object> moduleSettings = moduleRepository.getModuleSettings(moduleIdList);
		// One module instance per key of moduleSettings, built from its module_class.
		Map<String, AbstractValidationModule> moduleMap = moduleSettings.entrySet().stream().collect(Collectors.toMap(s -> s.getKey(), s -> (AbstractValidationModule)ModuleFactory.get(((Map<String, Object>)s.getValue()).get("module_class"))));

		this.paramNames = paramNames;
		this.paramValidationSetIdMap = paramValidationSetIdMap;
		this.validationSetSettings = validationSetSettings;
		this.moduleMap = moduleMap;
	}

	/**
	 * Only parameters with at least one message appear, in the order of paramValueMap.
	 */
	public Map<String, List<String>> validate(Map<String, Object> paramValueMap, ActionDto dto) {
		Map<String, List<String>> errorMessageListMap = new LinkedHashMap<>();
		List<String> errorMessageList = null;

		for (Map.Entry<String, Object> entry : paramValueMap.entrySet()) {
			// A parameter without a mapped set gets a null setting and therefore no errors.
			errorMessageList = validateParam(entry.getKey(), entry.getValue(),
					(Map<String, Object>)validationSetSettings.get(paramValidationSetIdMap.get(entry.getKey())), moduleMap, dto);
			if (errorMessageList.size() > 0) {
				errorMessageListMap.put(entry.getKey(), errorMessageList);
			}
		}
		return errorMessageListMap;
	}

	protected List<String> validateParam(String paramName, Object paramValue, Map<String, Object> validationSetSetting,
			Map<String, AbstractValidationModule> moduleMap, ActionDto dto) {
		List<String> errorMessages = new ArrayList<>();

		if (validationSetSetting == null) {
			return errorMessages;
		}

		// Each set must hold validations.list; a missing level throws NullPointerException.
		List<Map<String, Object>> validationList = (List<Map<String, Object>>)((Map<String, Object>)validationSetSetting.get("validations")).get("list");
		AbstractValidationModule module = null;
		Map<String, Object> moduleParams = null;
		ModuleResult result = null;

		for (Map<String, Object> validation : validationList) {
			logger.info("　バリデーションモジュールID：" + validation.get("module_id"));
			module = moduleMap.get(validation.get("module_id"));
			module.setParamName(paramName);
			// Non-null values are converted with String.valueOf, so a non-string value is checked
			// in its string form.
			module.setParamValue(paramValue == null ? null : String.valueOf(paramValue));
			module.setRuleParams((Map<String, Object>)validation.get("params"));
			module.setMessage(generateMessage(validation.get("message"), paramName, dto));

			// A missing skip_blank counts as false.
			Boolean dontCheckIfBlank = (Boolean)validation.get("skip_blank");
			if (dontCheckIfBlank == null) {
				dontCheckIfBlank = false;
			}

			Map<String, Object> ruleParams = (Map<String, Object>)validation.get("params");

			// The condition check runs only when params exist; a validation without params always
			// runs.
			if (ruleParams != null && !module.isExecutable(new ModuleContext(dto), ruleParams)) {
				logger.info("　　実行条件を満たしません。実行はスキップされました。");
				continue;
			}

			// The blank check follows the condition check and treats both null and "" as blank.
			if (dontCheckIfBlank && StringUtils.isEmpty(module.getParamValue())) {
				logger.info("　　実行はスキップされました。");
				continue;
			}

			ModuleContext context = new ModuleContext(dto);
			result = module.execute(context);

			// Only an error result type adds a message, read from the result's return data.
			if (result.getResultType().equals("error")) {
				logger.info("　　バリデーションエラー");
				errorMessages.add(String.valueOf(result.getReturnData().get("message")));
				// is_last must be Boolean TRUE and stops later validations for this parameter only
				// after an error.
				boolean isLast = Boolean.TRUE.equals(validation.get("is_last"));

				if (isLast) {
					break;
				}
			}
		}

		return errorMessages;
	}

	/**
	 * Gathers module_id from every set and removes duplicates, keeping first-seen order.
	 */
	protected List<String> getModuleIdListFromValidationSetSettings(Map<String, Object> validationSetSettings) {
		List<String> moduleIdListList = new ArrayList<>();
		Map<String, Object> validations = null;
		List<Object> validationList = null;
		List<String> moduleIdList = null;

		for (Map.Entry<String, Object> setting : validationSetSettings.entrySet()) {
			validations = (Map<String, Object>)((Map<String, Object>)setting.getValue()).get("validations");
			validationList = (List<Object>)validations.get("list");
			moduleIdList = validationList.stream().map(s -> (String)((Map<String, Object>)s).get("module_id"))
					.collect(Collectors.toList());
			moduleIdListList.addAll(moduleIdList);
		}

		return moduleIdListList.stream().distinct().collect(Collectors.toList());
	}

	/**
	 * A string setting is used as is; a map may hold base, replace and marker parts, and null or
	 * empty gives "".
	 */
	protected String generateMessage(Object messageSetting, String paramName, ActionDto dto) {
		if (messageSetting != null && String.class.equals(messageSetting.getClass())) {
			return (String)messageSetting;
		}

		String ret = "";
		Map<String, Object> setting = (Map<String, Object>)messageSetting;

		if (setting == null || setting.isEmpty()) {
			return ret;
		}

		Map<String, Object> baseSetting = (Map<String, Object>)setting.get("base");
		List<Map<String, Object>> replaceSetting = (List<Map<String, Object>>)setting.get("replace");
		Map<String, Object> markerSetting = (Map<String, Object>)setting.get("marker");

		String baseStr = "";
		if (baseSetting != null && !baseSetting.isEmpty()) {
			baseStr = (String)ParamUtil.getParamValueByType((String)baseSetting.get("type"), baseSetting.get("val"), dto);
		}

		List<String> replaceStr = new LinkedList<String>();
		if (replaceSetting != null && !replaceSetting.isEmpty()) {
			for (Map<String, Object> rs : replaceSetting) {
				String type = (String)rs.get("type");
				String value = "";

				if ("name".equals(type)) {
					// Uses the parameter's key as passed in, not the display name from paramNames.
					value = paramName;
				}
				else {
					value = (String)ParamUtil.getParamValueByType(type, rs.get("val"), dto);
				}

				replaceStr.add(value);
			}
		}

		String frontMarkerStr = "";
		String rearMarkerStr = "";
		if (markerSetting != null && !markerSetting.isEmpty()) {
			frontMarkerStr = (String)markerSetting.get("front");
			rearMarkerStr = (String)markerSetting.get("rear");
		}

		ret = baseStr;
		// Replacement needs a base, at least one value and both markers; otherwise the base is
		// returned unchanged.
		if (!StringUtils.isEmpty(baseStr) && !replaceStr.isEmpty()
				&& !StringUtils.isEmpty(frontMarkerStr) && !StringUtils.isEmpty(rearMarkerStr)) {
			// Replace numbered markers (front + index + rear) with the resolved values
			for (int i = 0; i < replaceStr.size(); i++) {
				// Example: front "{", rear "}", values ["Email","10"] turn "{1}" into Email and
				// "{2}" into 10.
				String markerStr = frontMarkerStr + Integer.toString(i + 1) + rearMarkerStr;
				ret = ret.replace(markerStr, replaceStr.get(i));
			}
		}

		return ret;
	}
}
