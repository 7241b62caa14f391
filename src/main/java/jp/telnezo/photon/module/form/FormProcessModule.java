/*
 * Builds the data a form screen needs from three module parameters: submitted inputs, existing
 * record values used as defaults, and per-field column settings. execute runs both inputs and
 * defaults through prepareParams with the same column settings. It then merges them in
 * createInputMap, flattens the merged values to strings in extractFormValues, and decides in
 * hasInput whether the user actually entered something. Keys marked not_input are read from the
 * raw inputs and only affect the has_input decision. The result carries fields, values and
 * has_input.
 */
package jp.telnezo.photon.module.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import jp.telnezo.photon.annotation.ModuleParam;
import jp.telnezo.photon.dto.ActionDto;
import jp.telnezo.photon.exception.PhotonModuleException;
import jp.telnezo.photon.model.MapListParam;
import jp.telnezo.photon.model.MapParam;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;
import jp.telnezo.photon.util.ParamUtil;
import jp.telnezo.photon.util.StringUtil;

import org.thymeleaf.util.StringUtils;

public class FormProcessModule implements PhotonModule {

	@ModuleParam(required = false)
	private MapParam inputs;

	@ModuleParam(required = false)
	private MapParam defaults;

	@ModuleParam(required = false)
	private MapListParam columnSettings;

	@ModuleParam(required = false)
	private String useInputsOnly;

	@Override
	public ModuleResult execute(ModuleContext context) throws PhotonModuleException {
		ModuleResult result = new ModuleResult();

		// カラムの設定取得
		List<Map<String, Object>> columnSettingList = null;
		if (getColumnSettings() != null) {
			columnSettingList = getColumnSettings().getParamList();
		} else {
			columnSettingList = new ArrayList<Map<String, Object>>();
		}
		// Indexes settings by form_field_cd; Collectors.toMap throws IllegalStateException when
		// two settings share a code, including two settings that both lack one.
		Map<String, Object> columnSettingMap = columnSettingList.stream().collect(Collectors.toMap(
				s -> StringUtil.defaultString(s.get("form_field_cd"), ""), s -> s));

		// 入力項目を取得
		Map<String, Object> inputParamMap = null;
		if (getInputs() != null) {
			inputParamMap = getInputs().getParamMap();
		} else {
			inputParamMap = new HashMap<String, Object>();
		}

		// アプリの既存データのレコードを取得
		Map<String, Object> defaultParamMap = null;
		if (getDefaults() != null) {
			defaultParamMap = getDefaults().getParamMap();
		} else {
			defaultParamMap = new HashMap<String, Object>();
		}

		// 入力項目、アプリの既存データの後処理
		Map<String, Object> preparedInputs = this.prepareParams(inputParamMap, columnSettingMap, context.getDto());
		Map<String, Object> preparedDefaults = this.prepareParams(defaultParamMap, columnSettingMap, context.getDto());

		// カラムのnot_input項目を抽出
		List<String> noInputKeys = this.extractNoInputKeys(inputParamMap);

		// inputMap作成
		Map<String, Object> fieldMap = this.createInputMap(preparedInputs, preparedDefaults, this.isUseInputsOnly());

		// 入力フラグの設定
		boolean hasInput = this.hasInput(preparedInputs, preparedDefaults, noInputKeys);

		// フォーム表示用の項目リストとして変換
		Map<String, String> valueMap = this.extractFormValues(fieldMap);

		// フォーム向けdtoの設定
		result.getReturnData().put("fields", fieldMap);
		result.getReturnData().put("values", valueMap);
		result.getReturnData().put("has_input", hasInput);

		return result;
	}

	/**
	 * 入力されているかどうかの判定
	 *
	 * @param srcParams     フォームの入力値
	 * @param defaultParams アプリの既存データ
	 * @param noInputKeys   入力値のnot_inputが"1"のキーリスト
	 * @return 入力されたらtrue
	 */
	protected boolean hasInput(Map<String, Object> srcParams, Map<String, Object> defaultParams,
			List<String> noInputKeys) {
		boolean hasInput = false;
		boolean isSet = false;

		// An explicit non-empty has_input entry decides alone: Boolean.parseBoolean is true only
		// for "true" in any case, so "1" or "yes" give false and the per-key comparison is
		// skipped.
		if (srcParams.containsKey("has_input")) {
			String value = StringUtil.defaultString(srcParams.get("has_input"), "");
			if (!StringUtils.isEmpty(value)) {
				hasInput = Boolean.parseBoolean(value);
				isSet = true;
			}
		}

		if (!isSet) {
			for (Map.Entry<String, Object> param : srcParams.entrySet()) {
				String key = param.getKey();
				if (noInputKeys.contains(key)) {
					continue;
				}
				// Arrays are joined with commas so multi-select values compare as one string, e.g.
				// {"a","b"} becomes "a,b" and equals a default of {"a","b"}.
				String value = param.getValue() instanceof String[] ? String.join(",", (String[]) param.getValue()) : StringUtil.defaultString(param.getValue(), "");
				if (StringUtils.isEmpty(value)) {
					continue;
				}
				// A non-empty input whose default is absent or null counts as input, e.g. any
				// filled field on a new record.
				if (defaultParams == null || defaultParams.get(key) == null) {
					hasInput = true;
					continue;
				}
				Object defaultValue = defaultParams.get(key) instanceof String[] ? String.join(",", (String[]) defaultParams.get(key)) : defaultParams.get(key);
				// Counts only when the stored default differs; an input equal to the stored value
				// means the user left it unchanged.
				if (defaultParams.containsKey(key) && !defaultValue.equals(value)) {
					hasInput = true;
				}
			}
		}

		return hasInput;
	}

	/**
	 * not_inputが"1"のキーリスト
	 *
	 * @param srcParams フォームの入力値
	 * @return not_inputが"1"のキーリスト
	 */
	protected List<String> extractNoInputKeys(Map<String, Object> srcParams) {
		List<String> keys = new ArrayList<String>();
		String notInput = null;
		// Each input value is cast to a Map of per-field settings, so a value of any other type
		// throws ClassCastException.
		for (Map.Entry<String, Object> param : srcParams.entrySet()) {
			// パラメータのnot_input項目を抽出
			notInput = StringUtil.defaultString(((Map<String, Object>) param.getValue()).getOrDefault("not_input", ""),
					"");
			// Only the exact string "1" marks a key as excluded from the has_input check.
			if (notInput.equals("1")) {
				keys.add(param.getKey());
			}
		}
		return keys;
	}

	/**
	 * カラムの設定からパラメータのtypeを設定、IDやコード名を実データに変換。
	 * 
	 * @param srcParams        変換元のパラメータ
	 * @param columnSettingMap カラムの設定
	 * @return 変換後のパラメータ
	 */
	protected Map<String, Object> prepareParams(Map<String, Object> srcParams,
			Map<String, Object> columnSettingMap, ActionDto dto) {
		// LinkedHashMap keeps the source entry order.
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		String type = null;
		Object val = null;
		Map<String, Object> column = null;
		String dataInputType = null;

		for (Map.Entry<String, Object> param : srcParams.entrySet()) {
			// Each source value is a Map carrying val and type; a missing type becomes the string
			// "null" through String.valueOf.
			val = ((Map<String, Object>) param.getValue()).get("val");

			// パラメータのtype項目を抽出
			type = String.valueOf(((Map<String, Object>) param.getValue()).get("type"));

			// typeがparam_autoの場合、カラムマスタを確認して選択項目/ファイル項目/それ以外に分ける。
			if (type.equals("param_auto")) {
				column = (Map) columnSettingMap.getOrDefault(param.getKey(), null);
				// Without a column setting for this key the type stays param_auto and is passed
				// as-is to ParamUtil.
				if (column != null) {
					dataInputType = StringUtil.defaultString(
							column.getOrDefault("data_input_type", ""), "");
					// data_input_type "2" or "5" maps to param_multi, "7" to param_file, and
					// anything else, including empty, to param.
					if (Arrays.asList("2", "5").contains(dataInputType)) {
						type = "param_multi";
					} else if ("7".equals(dataInputType)) {
						type = "param_file";
						// For files the raw val gets ".json" appended, e.g. 123 becomes
						// "123.json".
						val = ((Map<String, Object>) param.getValue()).get("val") + ".json";
					} else {
						type = "param";
					}
				}
			}
			// Value conversion is delegated to ParamUtil with the resolved type and the action
			// dto.
			params.put(param.getKey(), ParamUtil.getParamValueByType(type, val, dto));
		}
		return params;
	}

	/**
	 * アプリの入力項目からフォーム向けの項目リストを取り出す。
	 * 
	 * @param fieldMap アプリの入力項目
	 * @return 変換後のパラメータ
	 */
	protected Map<String, String> extractFormValues(Map<String, Object> fieldMap) {
		Map<String, String> newDataMap = new LinkedHashMap<String, String>();

		Object inputValue = null;
		String value = null;

		// fieldのvalueを取りだし
		for (Map.Entry<String, Object> entry : fieldMap.entrySet()) {
			inputValue = entry.getValue();
			// String arrays are joined with commas, e.g. {"a","b"} gives "a,b"; other values go
			// through StringUtil.defaultString with an empty default. The output follows
			// fieldMap's order, which is HashMap order from createInputMap.
			if (inputValue instanceof String[]) {
				value = String.join(",", (String[]) inputValue);
			} else {
				value = StringUtil.defaultString(inputValue, "");
			}
			newDataMap.put(entry.getKey(), value);
		}
		return newDataMap;
	}

	/**
	 * フォームの入力値とアプリの既存データから、表示すべき項目・値をマージする。
	 * 
	 * @param inputs          入力項目
	 * @param defaults        アプリの既存データ
	 * @param isUseInputsOnly 入力項目のみを使用するフラグ
	 * @return 変換後のパラメータ
	 */
	protected Map<String, Object> createInputMap(Map<String, Object> inputs, Map<String, Object> defaults,
			boolean isUseInputsOnly) {
		// Covers every key in either map, so a field present only in defaults still appears;
		// HashSet and HashMap give no fixed key order.
		Set<String> nameSet = new HashSet<String>();
		nameSet.addAll(inputs.keySet());
		nameSet.addAll(defaults.keySet());

		String name;
		Map<String, Object> newInputMap = new HashMap<String, Object>();

		for (Iterator<String> iterator = nameSet.iterator(); iterator.hasNext();) {
			name = iterator.next();
			boolean useInputValue = false;

			// inputを使用するかどうかを判定
			if (isUseInputsOnly) {
				useInputValue = true;
			} else if (inputs.containsKey(name)) {
				if (inputs.get(name) instanceof String
						&& !StringUtils.isEmpty(StringUtil.defaultString(inputs.get(name), ""))) {
					useInputValue = true;
				} else if (inputs.get(name) instanceof String[] && ((String[]) inputs.get(name)).length > 0) {
					useInputValue = true;
				} else if (inputs.get(name) instanceof List && ((List<Object>) inputs.get(name)).size() > 0) {
					useInputValue = true;
				}
			}

			// inputを使用する場合はinputの値をセット
			if (useInputValue) {
				newInputMap.put(name, inputs.getOrDefault(name, ""));
			} else {
				// defaultがあればdefaultの値をセット
				if (defaults.containsKey(name)) {
					newInputMap.put(name, defaults.get(name));
				} else {
					// inputがあればinputの値をセット (useInputsOnlyがfalseの場合)
					if (inputs.containsKey(name)) {
						newInputMap.put(name, inputs.get(name));
					}
				}
			}
		}
		return newInputMap;
	}

	public MapParam getInputs() {
		return inputs;
	}

	public void setInputs(MapParam inputs) {
		this.inputs = inputs;
	}

	public MapParam getDefaults() {
		// Lazily stores an empty MapParam, so this getter never returns null and later calls share
		// that object.
		if (defaults == null) {
			defaults = new MapParam();
			defaults.setParamMap(new HashMap<String, Object>());
		}
		return defaults;
	}

	public void setDefaults(MapParam defaults) {
		this.defaults = defaults;
	}

	public MapListParam getColumnSettings() {
		return columnSettings;
	}

	public void setColumnSettings(MapListParam columnSettings) {
		this.columnSettings = columnSettings;
	}

	public boolean isUseInputsOnly() {
		// Only the exact string "1" enables inputs-only mode; getUseInputsOnly supplies "0" when
		// the field is null.
		return getUseInputsOnly().equals("1");
	}

	public String getUseInputsOnly() {
		// Writes "0" back into the field, so the default persists across later calls.
		if (this.useInputsOnly == null || this.useInputsOnly == "") {
			this.useInputsOnly = "0";
		}
		return this.useInputsOnly;
	}

	public void setUseInputsOnly(String useInputsOnly) {
		this.useInputsOnly = useInputsOnly;
	}
}
