/*
 * Runs one tenant's validation set against a single field value and returns the failures as
 * error_field messages. The constructor loads the set and creates each module it uses once.
 * validate delegates to validateParam, which reconfigures those shared module instances for the
 * call, runs them in list order and builds one message per failure with generateMessageObj. Each
 * call starts a fresh result map, so one instance can serve many validate calls.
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
import jp.telnezo.photon.util.LogUtil;
import jp.telnezo.photon.util.ParamUtil;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;

public class SingleValidator{

	/**
	 * リターンプレフィックス
	 */
	private String  returnPrefix;

	/**
	 * 検証セット
	 */
	private Map<String, Object> validationSet;
	
	/**
	 * モジュールマップ
	 */
	private Map<String, AbstractValidationModule> moduleMap;

	/** loggerクラス */
	protected final LogUtil logger	= new LogUtil(SingleValidator.class);

	/**
	 * Keys of the message maps; validateParam here only fills error_field, while
	 * ParamValidateModule uses them as its default and page keys.
	 */
	public static final class ErrorMessageType{

		/** 情報ページのキー */
		public static final String INFO_PAGE = "info_page";

		/** 情報フィールドのキー */
		public static final String INFO_FIELD = "info_field";

		/** エラーページのキー */
		public static final String ERROR_PAGE = "error_page";

		/** エラーフィールドのキー */
		public static final String ERROR_FIELD = "error_field";

	}

	/**
	 * Loads settings for just validationSetId; if the repository returns nothing for that ID,
	 * validationSet stays null and every validate call returns an empty map.
	 */
	public SingleValidator (String tenantId, String validationSetId, String returnPrefix) {	
		ModuleRepository moduleRepository = ModuleRepository.newInstance();
		List<String> validationSetIdList = new ArrayList<>();
		validationSetIdList.add(validationSetId);
		Map<String, Object> validationSetSettings = moduleRepository.getValidationSetSettings(tenantId, validationSetIdList);
		List<String> moduleIdList = this.getModuleIdListFromValidationSetSettings(validationSetSettings);
		Map<String, Object> moduleSettings = moduleRepository.getModuleSettings(moduleIdList);
		// One module per module ID is built from module_class via ModuleFactory and reused across
		// all later calls.
		Map<String, AbstractValidationModule> moduleMap = moduleSettings.entrySet().stream().collect(
				Collectors.toMap(
						s -> s.getKey(),
						s -> (AbstractValidationModule) ModuleFactory.get(((Map<String, Object>) s.getValue()).get("module_class"))));
		this.returnPrefix = returnPrefix;
		// getOrDefault with null behaves like get, so a missing ID leaves validationSet null.
		this.validationSet = (Map<String, Object>) validationSetSettings.getOrDefault(validationSetId, null);
		this.moduleMap = moduleMap;
	}

	/**
	 * Returns an empty map on success, or a map holding a single error_field list.
	 */
	public Map<String, Object> validate(String fieldCd, String paramName, Object paramValue, ActionDto dto){
		return this.validateParam(fieldCd, paramName, paramValue, dto);
	}

	/**
	 * バリデーションを検証
	 * 
	 * @param formFieldCd フィールドコード
	 * @param paramName フィールド名
	 * @param paramValue フィールドの値
	 * @param dto データ転送オブジェクト
	 * @return メッセージリスト
	 */
	protected Map<String, Object> validateParam(
			String formFieldCd, 
			String paramName, 
			Object paramValue,
			ActionDto dto) {
		Map<String, Object> errorMessageListMap = new LinkedHashMap<String, Object>();
		
		if(validationSet == null) {
			return errorMessageListMap;
		}
		
		// The MapUtils reads tolerate a missing validations block, so a set without a list also
		// returns an empty map.
		List<Map<String, Object>> validationList = (List<Map<String, Object>>) MapUtils.getObject(MapUtils.getMap(validationSet, "validations"), "list");
		if(validationList == null) {
			return errorMessageListMap;
		}

		List<ActionDtoMessage> messageList = new ArrayList<ActionDtoMessage>();
		AbstractValidationModule module = null;
		ModuleResult result = null;
		for(Map<String, Object> validation : validationList) {
			logger.info("　バリデーションモジュールID：" + validation.get("module_id"));

			module = moduleMap.get(validation.get("module_id"));
			module.setParamName(paramName);
			// paramValue is cast to String, so only strings or null can be checked here; there is
			// no raw-value path as in ParamValidateModule.
			module.setParamValue((String) paramValue);
			// The same params map drives both the rule and the execution condition below; no extra
			// parameters are merged in.
			module.setRuleParams((Map<String, Object>) validation.get("params"));

			//スキップ指定の場合
			Boolean dontCheckIfBlank = (Boolean) validation.get("skip_blank");
			if(dontCheckIfBlank == null) {
				dontCheckIfBlank = false;
			}	

			/**
			 * 実行条件を指定されたかどうかを判定
			 */
			Map<String, Object> ruleParams = (Map<String, Object>) validation.get("params");
			if ((ruleParams != null) && !module.isExecutable(new ModuleContext(dto), ruleParams)) {
				logger.info("　　実行条件を満たしません。実行はスキップされました。");
				continue;
			}else if(dontCheckIfBlank && StringUtils.isEmpty(module.getParamValue())) {
				logger.info("　　実行はスキップされました。");
				continue;
			}else {

				ModuleContext context = new ModuleContext(dto);
				result = module.execute(context);

				//バリデーションエラー場合
				if(result.getResultType().equals("error")) {
					logger.info("　　バリデーションエラー");
					// Each failure adds one message with the field code and field name;
					// message_type in the setting is not read, so every message lands under
					// error_field.
					messageList.add(this.generateMessageObj(formFieldCd, paramName, validation.get("message"), dto));

					// --- 最後のバリデーションか
					boolean isLast = Boolean.TRUE.equals(validation.get("is_last"));
					// is_last stops the remaining validations after this failure; otherwise every
					// failing rule contributes a message.
					if(isLast) {
						break;	// --- 繰り返しを抜ける
					}
				}
			}
		}
		
		// The error_field key is added only when at least one message exists, so the success map
		// stays empty.
		if(messageList.size() > 0) {
			errorMessageListMap.put(ErrorMessageType.ERROR_FIELD, messageList);
		}
		
		return errorMessageListMap;
	}

	/**
	 * 検証セットマップからモジュールIDリストを取得
	 * @param validationSetSettings 検証セットマップ
	 * @return モジュールIDリスト
	 */
	protected List<String> getModuleIdListFromValidationSetSettings(Map<String, Object> validationSetSettings) {
		List<String> moduleIdListList = new ArrayList<>();

		Map<String, Object> validations = null;
		List<Object> validationList = null;
		List<String> moduleIdList = null;
		for(Map.Entry<String, Object> setting : validationSetSettings.entrySet()) {
			// Sets without validations, or without a list, contribute no IDs.
			validations = (Map<String, Object>) ((Map<String, Object>)setting.getValue()).get("validations");

			if(validations != null) {
				validationList = (List<Object>) validations.get("list");

				if(validationList != null) {
					moduleIdList = validationList.stream().map(s -> (String)((Map<String, Object>)s).get("module_id")).collect(Collectors.toList());
					moduleIdListList.addAll(moduleIdList);
				}
			}
		}

		// distinct keeps first-seen order, so each module is created only once in the constructor.
		return moduleIdListList.stream().distinct().collect(Collectors.toList());

	}

	/**
	 * エラーメッセージオブジェクトを取得
	 * 
	 * @param formFieldCd フィールドコード
	 * @param formFieldName フィールド名
	 * @param messageSetting メッセージ設定
	 * @param dto データ転送オブジェクト
	 * @return ActionDtoMessageオブジェクト
	 */
	private ActionDtoMessage generateMessageObj(String formFieldCd, String formFieldName, Object messageSetting, ActionDto dto) {
		ActionDtoMessage ret = new ActionDtoMessage();
		ret.setReturnPrefix(returnPrefix);
		ret.setFormFieldCd(formFieldCd);

		Map<String, Object> setting = (Map<String, Object>) messageSetting;
		// An empty setting yields a message carrying only the return prefix and field code.
		if(!MapUtils.isEmpty(setting)){
			ret.setMessageId(ParamUtil.getParamStrValueByType(setting.get("id"), dto));
			Map<String, Object> setParams = new HashMap<String, Object>();
			Map<String, Object> params = (Map<String, Object>) ParamUtil.getParamObjectValueByType(setting.get("param"), dto);

			//パラメータ設定
			if(params != null){
				for(Map.Entry<String, Object> param : params.entrySet()) {
					String type = (String)((Map<String, Object>)param.getValue()).get("type");

					// Only name-type params are resolved, to the field name passed to validate;
					// every other entry, including form or result types, is copied unchanged.
					if("name".equals(type)){
						final String value = formFieldName;
						Map<String, Object> setParamItem = new HashMap<String, Object>() {{
							put("type", "static");
							put("val", value);
						}};

						setParams.put(param.getKey(), setParamItem);
					}else {
						setParams.put(param.getKey(), param.getValue());
					}
				}
			}
			ret.setParams(setParams);
		}

		return ret;
	}
}
