/*
 * Shared query and value-formatting steps for search modules that expose their configuration
 * through abstract getters. setBasicParams copies page, limit, tenant, table, popup and sort
 * values from the search form's parameter map into inherited fields. getRows then passes those,
 * with the select columns and where clause, to one DAO query in a required transaction. formatRow
 * walks the column definitions and rewrites each row's values in place, rounding numbers first and
 * reformatting dates second.
 */
package jp.telnezo.photon.module.db;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.telnezo.photon.dao.DomaConfig;
import jp.telnezo.photon.dao.JsonDataDao;
import jp.telnezo.photon.dao.JsonDataDaoImpl;
import jp.telnezo.photon.exception.PhotonModuleException;
import jp.telnezo.photon.model.Money;
import jp.telnezo.photon.model.SearchForm;
import jp.telnezo.photon.module.PhotonModule;
import jp.telnezo.photon.util.AoUtil;
import jp.telnezo.photon.util.JsonUtil;
import jp.telnezo.photon.util.ParamUtil;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.seasar.doma.jdbc.tx.TransactionManager;

abstract public class SettingDataToSearchProcessBaseModule extends SettingDataToManipulateQueryBaseModule
		implements PhotonModule {

	/**
	 * Filled by setBasicParams from the selPopupCd form parameter.
	 */
	protected String selPopupCd;

	/**
	 * Codes for text_number_digit_div. FIX takes digit counts from the column definition, AO looks
	 * them up in the aladdinsetting map, and NONE or any other code leaves the value unrounded.
	 */
	protected static class TextNumberDigitDiv {
		/** 指定なし */
		public static final String NONE = "0";
		/** 固定値 */
		public static final String FIX = "1";
		/** ＡＯ指定値 */
		public static final String AO = "2";
	}

	/**
	 * コンストラクタ
	 *
	 */
	public SettingDataToSearchProcessBaseModule() {
	}

	/**
	 * パラメータ初期化
	 */
	protected void setBasicParams() {
		// With no search form this does nothing, and the fields keep their current values. Each
		// parameter is resolved by ParamUtil against dto.
		SearchForm searchForm = this.getSearchForm();
		if (searchForm != null) {
			Map<String, Object> mp = searchForm.getParamMap();
			this.page = ParamUtil.getParamStrValueByType(mp.get("page"), dto);
			this.limit = ParamUtil.getParamStrValueByType(mp.get("limit"), dto);
			this.tenantId = ParamUtil.getParamStrValueByType(mp.get("tenantId"), dto);
			this.editTableCd = ParamUtil.getParamStrValueByType(mp.get("editTableCd"), dto);
			this.selPopupCd = ParamUtil.getParamStrValueByType(mp.get("selPopupCd"), dto);
			this.sort = ParamUtil.getParamStrValueByType(mp.get("sort"), dto);
		}
	}

	/**
	 * 
	 * <pre>
	 * 概要：行データ情報取得
	 * </pre>
	 *
	 * @return
	 * @throws PhotonModuleException
	 */
	protected List<Map<String, Object>> getRows() throws PhotonModuleException {
		// Reads columns, where and sort as the select, where and sort builders left them, so those
		// must run before this call.
		TransactionManager tm = DomaConfig.singleton().getTransactionManager();
		final JsonDataDao dao = new JsonDataDaoImpl();
		return tm.required(() -> dao.selectEditTableDataList(tenantId, editTableCd,
				columns, where, sort, page, limit));
	}

	/**
	 * 
	 * <pre>
	 * 概要：各列の形式処理
	 * </pre>
	 *
	 * @param row
	 *            Map<String, Object> 行データ
	 * @return
	 */
	protected Map<String, Object> formatRow(Map<String, Object> row) {
		// For each non-null column with a non-empty col_cd, convValueDigit runs before
		// convValueDateFormat. Both write into the same map, which is returned.
		Map<String, Object> convertedRow = row;
		List<Map<String, Object>> columnMap = getColumnMap();

		for (Map<String, Object> column : columnMap) {
			if (column != null) {
				String dbColumnName = (String) column.get("col_cd"); // 列名
				if (!StringUtils.isEmpty(dbColumnName)) {
					// 数値変換
					convertedRow = convValueDigit(convertedRow, column);
					// 日付書式変換
					convertedRow = convValueDateFormat(convertedRow, column);
				}
			}
		}
		return convertedRow;
	}

	/**
	 * 
	 * <pre>
	 * 概要：表示上必要となる数値変換
	 * </pre>
	 *
	 * @param row
	 * @param column
	 * @return
	 */
	protected Map<String, Object> convValueDigit(Map<String, Object> row, Map<String, Object> column) {
		Map<String, Object> result = row;
		String dbColumnName = (String) column.get("col_cd"); // データベースのカラム名
		// A missing or null value is written back as "", so after formatRow every configured
		// col_cd key exists in the row as a string.
		String dataValue = StringUtils.defaultString((String) row.get(dbColumnName), "");
		String resultValue = dataValue;
		String textNumberDigitDiv = StringUtils.defaultString((String) column.get("text_number_digit_div"), ""); // テキストの場合の桁指定
		if (TextNumberDigitDiv.FIX.equals(textNumberDigitDiv)) {
			// 固定値
			String digitNum = StringUtils.defaultString((String) column.get("text_number_digit_integral"), ""); // 整数部の桁数
			String decimalPointNum = StringUtils.defaultString((String) column.get("text_number_digit_decimal"), ""); // 小数部の桁数
			// 整数パターンの表示値をフォーマットする。
			resultValue = AoUtil.convAoRounding(dataValue, "1", digitNum, decimalPointNum,
					Money.FractionDiv.DOWN, AoUtil.DispPattern.PATTERN_NO_COMMA);
		} else if (TextNumberDigitDiv.AO.equals(textNumberDigitDiv)) {
			// ＡＯ設定値
			String digitNumAoName = StringUtils.defaultString((String) column.get("ao_set_name_digit_integral"), ""); // 整数部の桁数のプロパティ名
			String decimalPointNumAoName = StringUtils.defaultString((String) column.get("ao_set_name_digit_decimal"),
					""); // 小数部の桁数のプロパティ名
			Map<String, Object> common = this.getCommon();
			@SuppressWarnings("unchecked")
			Map<String, Object> aladdinSetting = ((Map<String, Object>) MapUtils.getMap(common, "aladdinsetting"));
			// MapUtils.getMap returns null when common or its aladdinsetting entry is absent, and
			// that null is what is passed on here.
			String digitNum = getValueFromSystemSetting(aladdinSetting, digitNumAoName, "value"); // 整数部の桁数
			String decimalPointNum = getValueFromSystemSetting(aladdinSetting, decimalPointNumAoName, "value"); // 小数部の桁数
			resultValue = AoUtil.convAoRounding(dataValue, "1", digitNum, decimalPointNum,
					Money.FractionDiv.DOWN, AoUtil.DispPattern.PATTERN_NO_COMMA);
		} else {
			resultValue = dataValue;
		}
		result.put(dbColumnName, resultValue);
		return result;
	}

	/**
	 * 
	 * <pre>
	 * 概要：表示上必要となる日付書式変換
	 * </pre>
	 *
	 * @param row
	 * @param column
	 * @return
	 */
	protected Map<String, Object> convValueDateFormat(Map<String, Object> row, Map<String, Object> column) {
		Map<String, Object> result = row;
		String dbColumnName = (String) column.get("col_cd"); // データベースのカラム名
		String dataValue = StringUtils.defaultString((String) row.get(dbColumnName), "");
		String dataInputType = StringUtils.defaultString((String) column.get("data_input_type"), ""); // データ入力定義
		String resultValue = dataValue;
		// Dashes become slashes. Type 21 keeps only the part before the first space, so
		// "yyyy-MM-dd HH:mm:ss.SSS" becomes "yyyy/MM/dd".
		if ("21".equals(dataInputType)) {
			// 21:日付
			if (!StringUtils.isEmpty(dataValue)) {
				dataValue = dataValue.replace("-", "/");
				resultValue = dataValue.split(" ")[0];
			}
		} else if ("22".equals(dataInputType)) {
			// 22:日時
			if (!StringUtils.isEmpty(dataValue)) {
				dataValue = dataValue.replace("-", "/");
				String[] dateSplit = dataValue.split(" ");
				String time = "";
				// Type 22 cuts the time to its first 8 characters, giving "yyyy/MM/dd HH:mm:ss". A
				// value with no space keeps its original form, dashes included.
				if (dateSplit.length >= 2) {
					time = dateSplit[1];
					// 時刻部分を"HH:MM:SS"に整形
					if (time.length() > 8) {
						time = time.substring(0, 8);
					}
					resultValue = dateSplit[0] + " " + time;
				}
			}
		}
		result.put(dbColumnName, resultValue);
		return result;
	}

	/**
	 * 
	 * <pre>
	 * 概要：列の値をそのまま設定して返す
	 * </pre>
	 *
	 * @param row
	 * @param column
	 * @return
	 */
	protected Map<String, Object> zeroPad(Map<String, Object> row, Map<String, Object> column) {
		// Writes the column's value back unchanged, turning a missing value into "".
		Map<String, Object> result = row;
		String dbColumnName = (String) column.get("col_cd");
		String dataValue = StringUtils.defaultString((String) row.get(dbColumnName), "");
		String resultValue = dataValue;
		result.put(dbColumnName, resultValue);
		return result;
	}

	protected Map<String, Object> getAttachment(String guid, String col_cd) {
		TransactionManager tm = DomaConfig.singleton().getTransactionManager();
		final JsonDataDao dao = new JsonDataDaoImpl();
		final String cond = JsonUtil.mapToJson(new HashMap<String, Object>() {
			{
				put("edit_table_cd", editTableCd);
				put("col_cd", col_cd);
				put("ref_guid", guid);
			}
		});

		// The condition is the JSON of edit_table_cd, col_cd and ref_guid, made by JsonUtil. In
		// the select expression, val->>$$file_name$$ is the PostgreSQL operator that reads the
		// file_name text field of the val JSON column, with the key dollar-quoted.
		return tm.required(() -> dao.getEditTableRow(tenantId, "attachment", "val->>$$file_name$$ AS file_name", cond));
	}

	/**
	 * Subclasses supply these from their module parameters. formatRow needs getColumnMap,
	 * convValueDigit needs getCommon, and setBasicParams needs getSearchForm.
	 */
	@Override
	public abstract List<Map<String, Object>> getColumnMap();

	public abstract List<Map<String, Object>> getSearchMap();

	public abstract List<Map<String, Object>> getSortData();

	@Override
	public abstract List<Map<String, Object>> getKeyColumns();

	public abstract Map<String, Object> getCommon();

	public abstract SearchForm getSearchForm();
}
