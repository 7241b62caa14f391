/*
 * Validates a list of form maps as one module step. Each form is checked by its own FormValidator
 * built from the shared column settings and extra parameters. The messages are merged by type, and
 * each message's field code is qualified with the form's key and optional index. The result is
 * validate_ok when no messages were produced and validate_ng otherwise, and an "after" entry keyed
 * by that code may then replace the result type and next path.
 */
package jp.telnezo.photon.module.validation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.telnezo.photon.annotation.ModuleParam;
import jp.telnezo.photon.dto.ActionDto;
import jp.telnezo.photon.message.ActionDtoMessage;
import jp.telnezo.photon.model.MapListParam;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;
import jp.telnezo.photon.util.LogUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * MultiValidateModule
 * 複数バリデーションモジュール
 *
 */
public class MultiValidateModule implements PhotonModule {

	@ModuleParam(required = false)
	private MapListParam formList;

	@ModuleParam(required = false)
	private String formKey;

	@ModuleParam(required = false)
	private String indexKey;

	@ModuleParam(required = false)
	private MapListParam columnSettings;

	@ModuleParam(required = false)
	private Map<String, Object> after;

	@ModuleParam(required = false)
	private Map<String, Object> extraParamMap;

	protected final LogUtil logger = new LogUtil(MultiValidateModule.class);

	/**
	 * Reassigned on every execute and used for the tenant ID and each validator call.
	 */
	ActionDto dto;

	@Override
	@SuppressWarnings("unchecked")
	public ModuleResult execute(ModuleContext context) {

		dto = context.getDto();
		Map<String, Object> actionModule = context.getActionModule();
		String returnPrefix = (String) actionModule.get("return_prefix");

		// カラム設定取得
		List<Map<String, Object>> columnSettingList = null;
		if (this.getColumnSettings() != null) {
			columnSettingList = this.getColumnSettings().getParamList();
		} else {
			columnSettingList = new ArrayList<Map<String, Object>>();
		}

		// バリデーション対象リスト取得
		List<Map<String, Object>> formList = null;
		if(this.getFormList() != null ) {
			formList = this.getFormList().getParamList();
		} else {
			formList = new ArrayList<Map<String, Object>>();
		}

		FormValidator validator = null;
		Map<String, Object> messages = new LinkedHashMap<String, Object>();
		Map<String, Object> formMessages = null;
		List<ActionDtoMessage> messageList = null;
		List<ActionDtoMessage> mergedMessageList = null;
		String formFieldCd = null;
		for (Map<String, Object> form : formList) {
			// A new validator per form starts with an empty message map and cache, so one form's
			// messages are not merged again with the next form's. Each construction also reloads
			// settings from the repository.
			validator = new FormValidator(this.dto.getTenantId(), returnPrefix, columnSettingList, extraParamMap);
			// The two-argument validate adds no page-level message, so only field-level and
			// configured types are merged here.
			formMessages = validator.validate(form, this.dto);
			for(Map.Entry<String, Object> entry : formMessages.entrySet()) {
				messageList = (List<ActionDtoMessage>) entry.getValue();
				if(!messages.containsKey(entry.getKey())) {
					messages.put(entry.getKey(), new ArrayList<ActionDtoMessage>());
				}
				mergedMessageList = (List<ActionDtoMessage>) messages.get(entry.getKey());
				for(ActionDtoMessage message : messageList) {
					formFieldCd = message.getFormFieldCd();
					// For example, formKey "addr", a form with addr="home" and field "zip" gives
					// "home.zip", and indexKey "idx" with idx=2 gives "home.zip[2]". A form
					// without the key uses "default".
					message.setFormFieldCd(form.getOrDefault(this.getFormKey(), "default") + "." + formFieldCd);
					if (!StringUtils.isEmpty(this.getIndexKey())) {
						message.setFormFieldCd(message.getFormFieldCd() + "[" + form.get(this.getIndexKey()) + "]");
					}
					mergedMessageList.add(message);
				}
			}
		}

		ModuleResult result = new ModuleResult();
		result.setMessages(messages);
		// Any collected message, of any type including info types, makes the result validate_ng.
		if(messages.isEmpty()) {
			result.setResultCode("validate_ok");
			result.setResultType("continue");
			result.getReturnData().put("validate_result", "validate_ok");
		} else {
			result.setResultCode("validate_ng");
			result.setResultType("error");
			result.getReturnData().put("validate_result", "validate_ng");
		}

		if(this.after != null ) {

			logger.info("　パラメータ[after]が設定されていたので、後処理を登録します。");

			// The after entry for the chosen code supplies after_params and next_path, and its
			// result_type replaces the one set above.
			Map<String, Object> mp = (Map<String, Object>) after.get(result.getResultCode());
			if(mp != null) {
				result.getReturnData().put("after_params", mp.get("params"));
				result.setNextPath((String) mp.get("next_path"));
				result.setResultType((String) mp.get("result_type"));
			}
		}

		return result;
	}

	public MapListParam getColumnSettings() {
		return columnSettings;
	}

	public void setColumnSettings(MapListParam columnSettings) {
		this.columnSettings = columnSettings;
	}

	public Map<String, Object> getAfter() {
		return after;
	}

	public void setAfter(Map<String, Object> after) {
		this.after = after;
	}

	public MapListParam getFormList() {
		return formList;
	}

	public void setFormList(MapListParam formList) {
		this.formList = formList;
	}

	public String getFormKey() {
		return formKey;
	}

	public void setFormKey(String formKey) {
		this.formKey = formKey;
	}

	public String getIndexKey() {
		return indexKey;
	}

	public void setIndexKey(String indexKey) {
		this.indexKey = indexKey;
	}

	public Map<String, Object> getExtraParamMap() {
		return extraParamMap;
	}

	public void setExtraParamMap(Map<String, Object> extraParamMap) {
		this.extraParamMap = extraParamMap;
	}
}
