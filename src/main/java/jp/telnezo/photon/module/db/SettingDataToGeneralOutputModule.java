/*
 * Turns a list of column setting rows into three maps, column_list, link_info and object_info, and
 * returns them in the module result. executeCustom first collects key column codes from rows with
 * a nonzero key_no and from keyColumns. It then optionally puts a selection checkbox column first,
 * builds one column entry per setting row, and optionally appends an edit button column. The
 * collected key codes are added as row-bound params to every object_info entry, so each input or
 * button carries the row's key values. Helper methods build nested maps of the form {type, val},
 * where type is static, param, param_multi or row.
 */
package jp.telnezo.photon.module.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import jp.telnezo.photon.annotation.DefaultParamSetting;
import jp.telnezo.photon.annotation.ModuleParam;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;
import jp.telnezo.photon.util.JsonUtil;
import jp.telnezo.photon.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 設定データから出力エリア定義に変換する。<br>
 * 選択チェックボックスの有無・行編集ボタンの有無指定ができる。<br>
 */
public class SettingDataToGeneralOutputModule extends SettingDataToManipulateBaseModule implements PhotonModule {

	/**
	 * Each element is one column setting row, read by keys such as col_cd, key_no, link_flg,
	 * list_data_input_type and data_input_type.
	 */
	@ModuleParam(required = true)
	public List<Map<String, Object>> settingData;

	/**
	 * Passed with each row to getCaption to get the column's display name.
	 */
	@ModuleParam(required = false)
	public Map<String, Object> common;

	/**
	 * Extra key column codes, merged after the codes taken from settingData.
	 */
	@ModuleParam(required = false)
	protected List<Map<String, Object>> keyColumns;

	/**
	 * When true, a selected_items checkbox column is put first in the list.
	 */
	@ModuleParam(required = false)
	@DefaultParamSetting(transferType = "static", transferVal = "true")
	public boolean needSelectCheckBox;

	/**
	 * When true, a buttons column is appended after all data columns.
	 */
	@ModuleParam(required = false)
	@DefaultParamSetting(transferType = "static", transferVal = "true")
	public boolean needEditBtn;

	@ModuleParam(required = false)
	@DefaultParamSetting(transferType = "static", transferVal = "編集")
	public String editBtnCaption;

	/**
	 * Becomes the static action_id of the edit button.
	 */
	@ModuleParam(required = false)
	@DefaultParamSetting(transferType = "static", transferVal = "edit_table_data_detail")
	public String detailUrl;

	/**
	 * When non-empty, edit_table_cd is sent as this static value; otherwise it is read from the
	 * edit_table_cd param.
	 */
	@ModuleParam(required = false)
	public String editTableCd;

	/**
	 * Added to the edit button params only when non-empty.
	 */
	@ModuleParam(required = false)
	public String menuDiv;

	/**
	 * These strings are written as the type of an object_info input.
	 */
	public static String TYPE_TEXT = "text";
	public static String TYPE_CHECKBOX = "checkbox";
	public static String TYPE_RADIO = "radio";
	public static String TYPE_COMBOBOX = "combobox";
	public static String TYPE_BUTTON = "button";
	public static String TYPE_DATE = "date";
	public static String TYPE_FILE = "file";

	/**
	 * イメージ使用区分
	 */
	private static class FileImageUseflg {
		/** 使用する */
		public static final String USE = "1";
	}

	/**
	 * A link_flg of "1" makes the column a link column.
	 */
	private static class LinkFlg {
		public static final String ON = "1";
	}

	@Override
	public ModuleResult executeCustom(ModuleContext context) {

		// 結果 データオブジェクト
		Map<String, Object> columnList = new HashMap<>();
		// 結果 データオブジェクト
		Map<String, Object> linkInfo = new HashMap<>();
		// 結果 オブジェクト
		Map<String, Object> objectInfo = new HashMap<>();

		// With null settingData the result holds three empty maps, and no checkbox or button is
		// added even if the flags are true.
		if (this.settingData != null) {

			// 各行オブジェクト
			List<Map<String, Object>> list = new ArrayList<>();

			// Order follows settingData, then keyColumns. For example, a row with key_no "1" and
			// col_cd "id" adds "id", while key_no "0" or a missing key_no adds nothing.
			List<String> keyInfo = new ArrayList<>();
			for (Map<String, Object> mp : settingData) {
				String keyNo = StringUtil.defaultString(mp.get("key_no"));
				if (!StringUtils.isEmpty(keyNo) && !"0".equals(keyNo)) {
					keyInfo.add((String) mp.get("col_cd"));
				}
			}

			// Only keyColumns entries are checked for duplicates; two settingData rows with the
			// same col_cd would both be added.
			if (!CollectionUtils.isEmpty(keyColumns)) {
				for (Map<String, Object> mp : keyColumns) {
					String colCd = (String) mp.get("col_cd");
					if (!keyInfo.contains(colCd)) {
						keyInfo.add(colCd);
					}
				}
			}

			// Runs before the row loop so the checkbox becomes the first column.
			if (this.needSelectCheckBox) {
				addDataSelectCheckBox(list, objectInfo, keyInfo);
			}

			// Numbers link columns in row order, so the second link column gets the name
			// return_link_2.
			int linkflgCnt = 0;
			for (Map<String, Object> mp : settingData) {

				String key = (String) mp.getOrDefault("col_cd", "");
				String name = this.getCaption(mp, this.common);
				String fileImageUseflg = (String) mp.getOrDefault("file_image_use_flg", ""); // ファイルイメージ使用区分
				String linkFlg = (String) mp.getOrDefault("link_flg", ""); // リンクフラグ

				// データ設定_リスト入力種別
				String listDataInputType = StringUtils.defaultString((String) mp.get("list_data_input_type"), "0");
				// データ設定_データ設定値種別
				String dataInputType = StringUtils.defaultString((String) mp.get("data_input_type"), "0");
				// テキストデータ形式
				String textDataFormat = StringUtil.defaultString(mp.get("text_data_format"));

				String objInfoType = "";
				String linkInfoName = "";

				// この項目にobject_setが必要か
				boolean addObjInfo = false;

				// ファイル入力時(イメージ含む)
				if (FileImageUseflg.USE.equals(fileImageUseflg)) {
					// A list input type of 1 to 4 or 21 below overwrites this type, so the file
					// input is kept only when the list input type is none of those.
					addObjInfo = true;
					objInfoType = TYPE_FILE;
				}

				// ここからリスト表示の項目入力
				// データ設定形式が入力欄表示時
				// 入力欄は1種類しかない
				if ("1".equals(listDataInputType)) {
					addObjInfo = true;
					objInfoType = TYPE_TEXT;
				} else if ("2".equals(listDataInputType)) { // checkbox
					addObjInfo = true;
					objInfoType = TYPE_CHECKBOX;
				} else if ("3".equals(listDataInputType)) { // ラジオ
					addObjInfo = true;
					objInfoType = TYPE_RADIO;
				} else if ("4".equals(listDataInputType)) { // ドロップダウンリスト
					addObjInfo = true;
					objInfoType = TYPE_COMBOBOX;
				} else if ("21".equals(listDataInputType)) { // 年月日
					addObjInfo = true;
					objInfoType = TYPE_DATE;
				}

				// ここからリスト表示
				Map<String, Object> columnInfo = new HashMap<>();

				String colType = "";
				// リンク指定あり
				if (LinkFlg.ON.equals(linkFlg)) {
					linkflgCnt++;
					colType = "link";
					linkInfoName = "return_link_" + linkflgCnt;
				}

				columnInfo.put("key", key);
				columnInfo.put("name", name);
				if (addObjInfo) {
					columnInfo.put("object", key);
				}
				if (!StringUtils.isEmpty(colType)) {
					columnInfo.put("link", linkInfoName);
				}

				// リスト入力なしで選択肢形式のデータ設定値種別の場合は表示マップを設定
				if ("0".equals(listDataInputType) && ("2".equals(dataInputType) || "3".equals(dataInputType)
						|| "4".equals(dataInputType) || "5".equals(dataInputType))) {
					applyDispMapToColumnList(mp, columnInfo);
				}

				// The CSS class is the key plus at most one type class, and the date check wins
				// over the number check. For example, key "price" with text_data_format "1" gives
				// "price p-common-table-number".
				StringJoiner sj = new StringJoiner(" ");
				sj.add(key);

				// 日付型指定時
				if ("21".equals(dataInputType) || "22".equals(dataInputType) || "26".equals(dataInputType)) {
					sj.add("p-common-table-date");
				} else if ("1".equals(textDataFormat) || "2".equals(textDataFormat)) {
					sj.add("p-common-table-number");
				}

				columnInfo.put("html_attr", new HashMap<String, Object>() {
					{
						put("class", sj.toString());
					}
				});

				// Same condition as the number class above.
				if ("1".equals(textDataFormat) || "2".equals(textDataFormat)) {
					columnInfo.put("format", "num");
				}

				list.add(columnInfo);

				// ここからobject指定
				// ファイル入力等object_info指定あり
				if (addObjInfo) {
					addDataToObjInfo(key, objInfoType, mp, objectInfo, keyInfo);

				}
				// An entry is stored only for link columns, e.g. link_info["return_link_1"] =
				// {type: "return"}.
				Map<String, Object> valMap = new HashMap<>();
				if ("link".equals(colType)) {
					valMap.put("type", "return");
					linkInfo.put(linkInfoName, valMap);
				}

			}

			if (this.needEditBtn) {
				addEditBtn(list, objectInfo, keyInfo);
			}
			// When settingData is empty and no checkbox or button is added, column_list stays an
			// empty map.
			if (!list.isEmpty()) {
				columnList.put("list", list);
			}
		}

		ModuleResult result = new ModuleResult();
		// return_dataにデータをセット
		result.getReturnData().put("column_list", columnList);
		result.getReturnData().put("link_info", linkInfo);
		result.getReturnData().put("object_info", objectInfo);

		return result;
	}

	/**
	 * getStringArrayFromChoiceList yields a flat array of alternating value and caption. For
	 * example, ["1","Yes","2",""] gives {"1":"Yes"}: a pair with an empty caption and a trailing
	 * value without a caption are dropped. A null array adds no disp_map.
	 */
	private void applyDispMapToColumnList(Map<String, Object> src, Map<String, Object> columnInfo) {

		String choiseItem[] = getStringArrayFromChoiceList(src);

		if (choiseItem != null) {

			Map<String, Object> mp = new HashMap<>();

			for (int i = 0; i < choiseItem.length; i += 2) {
				String val = StringUtils.defaultString(choiseItem[i], "");
				String dispVal = "";
				if (choiseItem.length > i + 1) {
					dispVal = choiseItem[i + 1];
				}
				if (!StringUtils.isEmpty(dispVal)) {
					mp.put(val, dispVal);
				}
			}

			columnInfo.put("disp_map", new HashMap<String, Object>() {
				{
					put("type", "static");
					put("val", mp);
				}
			});
		}
	}

	/**
	 * オブジェクト情報設定データを追加する
	 * 
	 * @param type
	 * @param objectInfo
	 */
	private void addDataToObjInfo(String key, String type,
			Map<String, Object> src, Map<String, Object> objectInfo, List<String> keyInfo) {

		// Builds one object_info entry for a column: inputs describes the input and its bindings,
		// and params lists the key columns. The entry is stored under the column code.
		Map<String, Object> objInfoInputs = new HashMap<>();
		objInfoInputs.put("type", type);

		// Starts with the column code as class; text attributes and additional_html_attr may add
		// to it.
		Map<String, Object> html_attr = new HashMap<String, Object>() {
			{
				put("class", key);
			}
		};

		if (TYPE_FILE.equals(type)) {

			// File location parts are read from the row's columns named key_file_dir and
			// key_file_sub_dir, and the file name from the column itself.
			objInfoInputs.put("file_dir", new HashMap<String, Object>() {
				{
					put("type", "row");
					put("val", key + "_file_dir");
				}
			});
			objInfoInputs.put("file_sub_dir", new HashMap<String, Object>() {
				{
					put("type", "row");
					put("val", key + "_file_sub_dir");
				}
			});
			objInfoInputs.put("file_name", new HashMap<String, Object>() {
				{
					put("type", "row");
					put("val", key);
				}
			});
			objInfoInputs.put("file_image_disp_width", new HashMap<String, Object>() {
				{

					// Falls back to a display width of 100 when the setting row has no width.
					String val = "100";
					if (src.get("file_image_disp_width") != null) {
						val = (String) src.get("file_image_disp_width");
					}
					put("type", "static");
					put("val", val);
				}
			});
			objInfoInputs.put("file_image_use_flg", new HashMap<String, Object>() {
				{

					String val = "0";
					if (src.get("file_image_use_flg") != null) {
						val = (String) src.get("file_image_use_flg");
					}
					put("type", "static");
					put("val", val);
				}
			});

		} else if (TYPE_TEXT.equals(type)) {

			// The text input is bound to the request param named after the column code.
			objInfoInputs.put(key, new HashMap<String, Object>() {
				{
					put("type", "param");
					put("val", key);
				}
			});

			String maxlength = (String) src.get("text_length_max");
			String size = (String) src.get("text_input_size");

			// maxlength and size come from text_length_max and text_input_size and are set only
			// when non-empty.
			if (!StringUtils.isEmpty(maxlength)) {
				html_attr.put("maxlength", maxlength);
			}
			if (!StringUtils.isEmpty(size)) {
				html_attr.put("size", size);
			}
		} else if (TYPE_CHECKBOX.equals(type) || TYPE_RADIO.equals(type) || TYPE_COMBOBOX.equals(type)) {

			// param_multi binds the choice inputs to a possibly multi-valued param.
			objInfoInputs.put(key, new HashMap<String, Object>() {
				{
					put("type", "param_multi");
					put("val", key);
				}
			});

			// 選択肢指定
			String choiseItem[] = getStringArrayFromChoiceList(src);

			// Each kept pair becomes {list_value, list_caption}, using the same rule as
			// applyDispMapToColumnList, so captionless values never appear as options.
			if (choiseItem != null) {
				List<Map<String, Object>> list = new ArrayList<>();

				for (int i = 0; i < choiseItem.length; i += 2) {
					Map<String, Object> mp = new HashMap<>();
					String val = StringUtils.defaultString(choiseItem[i], "");
					String dispVal = "";
					if (choiseItem.length > i + 1) {
						dispVal = choiseItem[i + 1];
					}
					if (!StringUtils.isEmpty(dispVal)) {
						mp.put("list_value", val);
						mp.put("list_caption", dispVal);
						list.add(mp);
					}
				}

				objInfoInputs.put("list_type", "static");
				objInfoInputs.put("list", list);
			}

		} else if (TYPE_DATE.equals(type)) {

			objInfoInputs.put(key, new HashMap<String, Object>() {
				{
					put("type", "param");
					put("val", key);
				}
			});
		}

		String additionalHtmlAttr = (String) src.getOrDefault("additional_html_attr", "");

		// Applied last, so keys in this JSON object replace class, maxlength or size set above.
		if (!StringUtils.isEmpty(additionalHtmlAttr)) {
			Map<String, Object> mp = JsonUtil.jsonToMap(additionalHtmlAttr);
			for (Map.Entry<String, Object> e : mp.entrySet()) {
				html_attr.put(e.getKey(), e.getValue());
			}
		}

		objInfoInputs.put("html_attr", html_attr);

		Map<String, Object> objInfoParams = new HashMap<>();

		// Regular inputs get only the key column params, without the tenant_id and edit_table_cd
		// that makeObjInfoParams adds for the checkbox and the button.
		addParamsToObjInfo(keyInfo, objInfoParams);

		// Keyed by column code, so a later row with the same col_cd replaces an earlier entry.
		objectInfo.put(key, new HashMap<String, Object>() {
			{
				put("inputs", objInfoInputs);
				put("params", objInfoParams);
			}
		});
	}

	/**
	 * Adds the selected_items column captioned 選択, whose checkbox has a single option with value
	 * "1" and an empty caption.
	 */
	private void addDataSelectCheckBox(List<Map<String, Object>> list, Map<String, Object> objectInfo,
			List<String> keyInfo) {
		String objectKey = "selected_items";
		addInputObjToColumnList(objectKey, "選択", list);
		Map<String, Object> obj_info = new HashMap<>();
		obj_info.put("inputs", new HashMap<String, Object>() {
			{
				put("type", TYPE_CHECKBOX);
				put("list_type", "static");
				put("list", new ArrayList<Map<String, Object>>() {
					{
						add(new HashMap<String, Object>() {
							{
								put("list_value", "1");
								put("list_caption", "");
							}
						});
					}
				});
			}
		});

		obj_info.put("params", makeObjInfoParams(keyInfo));
		objectInfo.put(objectKey, obj_info);
	}

	/**
	 * Adds the buttons column with an empty name; its params add proc_mode "update" and an
	 * optional menu_div to the common params.
	 */
	private void addEditBtn(List<Map<String, Object>> list, Map<String, Object> objectInfo, List<String> keyInfo) {
		String objectKey = "buttons";
		addInputObjToColumnList(objectKey, "", list);
		Map<String, Object> obj_info = new HashMap<>();
		obj_info.put("inputs", new HashMap<String, Object>() {
			{
				put("type", TYPE_BUTTON);
				// Uses editBtnCaption as it stands at call time.
				put("caption", editBtnCaption);
			}
		});

		Map<String, Object> mp = makeObjInfoParams(keyInfo);

		mp.put("proc_mode", new HashMap<String, Object>() {
			{
				put("type", "static");
				put("val", "update");
			}
		});

		if (!StringUtils.isEmpty(menuDiv)) {

			mp.put("menu_div", new HashMap<String, Object>() {
				{
					put("type", "static");
					put("val", menuDiv);
				}
			});
		}

		obj_info.put("params", mp);
		obj_info.put("action_id", new HashMap<String, Object>() {
			{
				put("type", "static");
				put("val", detailUrl);
			}
		});
		objectInfo.put(objectKey, obj_info);
	}

	/**
	 * Column entry shape shared by the checkbox and button columns: key, object and class all
	 * equal objectKey.
	 */
	private void addInputObjToColumnList(String objectKey, String name, List<Map<String, Object>> list) {
		list.add(new HashMap<String, Object>() {
			{
				put("key", objectKey);
				put("name", name);
				put("object", objectKey);
				put("html_attr", new HashMap<String, Object>() {
					{
						put("class", objectKey);
					}
				});
			}
		});
	}

	/**
	 * Builds a fresh map on each call, so addEditBtn can add proc_mode without touching the
	 * checkbox params. tenant_id always comes from the param of the same name.
	 */
	private Map<String, Object> makeObjInfoParams(List<String> keyInfo) {
		Map<String, Object> objInfoParams = new HashMap<>();
		addItemToSettingMap(objInfoParams, "tenant_id", "param", "tenant_id");
		String type = "param";
		String val = "edit_table_cd";
		if (!StringUtils.isEmpty(editTableCd)) {
			type = "static";
			val = editTableCd;
		}
		addItemToSettingMap(objInfoParams, "edit_table_cd", type, val);
		addParamsToObjInfo(keyInfo, objInfoParams);
		return objInfoParams;
	}

	/**
	 * Each key column is bound to the same-named value of the current row, e.g. "id" gives {type:
	 * "row", val: "id"}.
	 */
	private void addParamsToObjInfo(List<String> keyInfo, Map<String, Object> objInfoParams) {
		if (!CollectionUtils.isEmpty(keyInfo)) {
			for (String key : keyInfo) {
				addItemToSettingMap(objInfoParams, key, "row", key);
			}
		}
	}

	/**
	 * An existing entry under the same key is replaced.
	 */
	private void addItemToSettingMap(Map<String, Object> map, String key, String type, String val) {
		map.put(key, new HashMap<String, Object>() {
			{
				put("type", type);
				put("val", val);
			}
		});
	}

	/**
	 * executeCustom reads the fields directly, so values set here take effect on the next call.
	 */
	public List<Map<String, Object>> getSettingData() {
		return settingData;
	}

	public void setSettingData(List<Map<String, Object>> settingData) {
		this.settingData = settingData;
	}

	public Map<String, Object> getCommon() {
		return common;
	}

	public void setCommon(Map<String, Object> common) {
		this.common = common;
	}

	public List<Map<String, Object>> getKeyColumns() {
		return keyColumns;
	}

	public void setKeyColumns(List<Map<String, Object>> keyColumns) {
		this.keyColumns = keyColumns;
	}

	public boolean getNeedSelectCheckBox() {
		return needSelectCheckBox;
	}

	public void setNeedSelectCheckBox(boolean needSelectCheckBox) {
		this.needSelectCheckBox = needSelectCheckBox;
	}

	public boolean getNeedEditBtn() {
		return needEditBtn;
	}

	public void setNeedEditBtn(boolean needEditBtn) {
		this.needEditBtn = needEditBtn;
	}

	public String getEditBtnCaption() {
		return editBtnCaption;
	}

	public void setEditBtnCaption(String editBtnCaption) {
		this.editBtnCaption = editBtnCaption;
	}

	public String getDetailUrl() {
		return detailUrl;
	}

	public void setDetailUrl(String detailUrl) {
		this.detailUrl = detailUrl;
	}

	public String getEditTableCd() {
		return editTableCd;
	}

	public void setEditTableCd(String editTableCd) {
		this.editTableCd = editTableCd;
	}

	public String getMenuDiv() {
		return menuDiv;
	}

	public void setMenuDiv(String menuDiv) {
		this.menuDiv = menuDiv;
	}

}
