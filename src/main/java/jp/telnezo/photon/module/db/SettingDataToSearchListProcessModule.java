/*
 * Builds and runs a paged list query over an edit table, then shapes each returned row for
 * display. executeCustom keeps a fixed order. setBasicParams reads the search form. The select
 * list is built. buildWhereBySearchMap turns each search condition and its submitted values into
 * the shared where field. buildSortBySortNo swaps the shared sort field for an order clause.
 * getRows then queries with those fields. Each row is formatted per column, given file path
 * entries and a data_link, and returned along with the first row and the count that row carries.
 */
package jp.telnezo.photon.module.db;

import java.util.List;
import java.util.Map;

import jp.telnezo.photon.annotation.DefaultParamSetting;
import jp.telnezo.photon.annotation.ModuleParam;
import jp.telnezo.photon.dao.DomaConfig;
import jp.telnezo.photon.dao.JsonDataDao;
import jp.telnezo.photon.dao.JsonDataDaoImpl;
import jp.telnezo.photon.exception.PhotonModuleException;
import jp.telnezo.photon.model.SearchForm;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;
import jp.telnezo.photon.util.ActionUtil;
import jp.telnezo.photon.util.AoUtil;
import jp.telnezo.photon.util.CheckUtil;
import jp.telnezo.photon.util.ParamUtil;
import jp.telnezo.photon.util.SQLUtil;
import jp.telnezo.photon.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.seasar.doma.jdbc.tx.TransactionManager;

/**
 * Supplies the column, search, sort and key definitions, plus the shared common settings, as
 * module parameters, and hands them to the base class through the abstract getters it calls in
 * setBasicParams and formatRow.
 */
public class SettingDataToSearchListProcessModule extends SettingDataToSearchProcessBaseModule implements PhotonModule {

	/**
	 * List<Map<String, Object>> columnMap
	 */
	@ModuleParam(required = true)
	protected List<Map<String, Object>> columnMap;

	/**
	 * List<Map<String, Object>> searchMap
	 */
	@ModuleParam(required = false)
	protected List<Map<String, Object>> searchMap;

	/**
	 * List<Map<String, Object>> sortData
	 */
	@ModuleParam(required = false)
	protected List<Map<String, Object>> sortData;

	/**
	 * List<Map<String, Object>> keyColumns
	 */
	@ModuleParam(required = false)
	protected List<Map<String, Object>> keyColumns;

	/**
	 * Map<String, Object> common
	 */
	@ModuleParam(required = false)
	protected Map<String, Object> common;

	/**
	 * SearchForm searchForm
	 */
	@ModuleParam(required = true)
	protected SearchForm searchForm;

	/**
	 * Given the static value "0" through DefaultParamSetting when the module is configured without
	 * it.
	 */
	@ModuleParam(required = false)
	@DefaultParamSetting(transferType = "static", transferVal = "0")
	private String deleteType;

	/**
	 * コンストラクタ
	 * 
	 */
	public SettingDataToSearchListProcessModule() {
	}

	/**
	 * Fallback input type for a search condition with no data_input_type. It matches none of the
	 * SearchInputType codes, so such a condition takes the single-value branch that reads
	 * c_<cond_no>.
	 */
	private static class SpecialSearchInputType {
		private static final String NOT = "0";
	}

	/**
	 * Input-type codes that decide how buildWhereBySearchMap reads the submitted values for a
	 * condition and joins its where_query.
	 */
	private static class SearchInputType {
		/** Checkbox */
		private static final String CHECKBOX = "2";
		/** 範囲テキスト ( From ～ To ) */
		private static final String RANGETEXT = "31";
		/** 範囲数値 */
		private static final String RANGENUM = "32";
		/** 範囲日付 (RANGEDAY) */
		private static final String RANGEDAY = "33";
		/** foreign_multi */
		private static final String FOREIGN_MULTI = "26";
		/** 非表示 */
		private static final String HIDDEN = "99";
	}

	/**
	 * text_data_format code that makes formatNumber rewrite a column value; any other code leaves
	 * the value as formatRow produced it.
	 */
	private static class TextDataFormat {
		public static final String NUMERIC = "1";
	}

	/**
	 * Rounding code passed to convAoRounding; both branches of formatNumber truncate with it.
	 */
	private static class FractionDiv {
		public static final String DOWN = "0";
	}

	private static final int ITEM_CATEGORY_CNT = 20;

	// where句の置換マーカー
	private static final String REPLACE_MARKER = "{1}";

	/**
	 * SettingDataToSearchListProcessModuleのメイン処理
	 *
	 * @param context モジュールコンテキスト
	 * @return モジュール実行結果
	 * @throws PhotonModuleException
	 */
	@Override
	public ModuleResult executeCustom(ModuleContext context) throws PhotonModuleException {
		ModuleResult result = new ModuleResult();
		// パラメータ設定
		setBasicParams();
		// select句をビルド
		buildSelectFiedldStr(columnMap, keyColumns);
		// where句をビルド
		buildWhereBySearchMap();
		// ソート順を取得
		buildSortBySortNo();
		// 一覧情報取得
		List<Map<String, Object>> columnData = getRows();
		// formatRow writes its changes into the map it is given and returns that same map, so the
		// rows held in columnData are converted even though mp is reassigned.
		if (!CollectionUtils.isEmpty(columnData)) {
			for (Map<String, Object> mp : columnData) {
				mp = formatRow(mp);
			}
		}
		// ここから表示編集
		for (Map<String, Object> column : columnMap) { // column
			for (int count = 0; count < columnData.size(); count++) {
				String dbColumnName = (String) column.get("col_cd");
				Map<String, Object> data = columnData.get(count);
				// ファイルパス情報の設定
				data = generateImpPath(data, column);
				// The value was already rounded without commas by formatRow, so formatNumber
				// re-rounds that string and writes it back with display pattern PATTERN_1.
				String value = StringUtil.defaultString(data.get(dbColumnName));
				if (!StringUtils.isEmpty(value)) {
					// 数値処理
					data = formatNumber(data, value, column);
				}
				// 各列の検索用SQL
				data.put("data_link", column.get("select_query"));
			}
		}
		// cnt is read from a count column in the first row rather than from the list size. It
		// stays 0 when the list is empty or that column is null.
		int cnt = 0;
		if (!CollectionUtils.isEmpty(columnData)) {
			result.getReturnData().put("first", columnData.get(0));
			if (columnData.get(0).get("count") != null) {
				cnt = Integer.parseInt(String.valueOf(columnData.get(0).get("count")));
			}
		} else {
			result.getReturnData().put("first", null);
		}
		result.getReturnData().put("cnt", cnt);
		result.getReturnData().put("list", columnData);
		return result;
	}

	/**
	 * 
	 * <pre>
	 * 概要：where句を作成する。
	 * </pre>
	 *
	 * 
	 */
	private void buildWhereBySearchMap() {
		String result = null;
		StringBuffer sbWhere = new StringBuffer();
		// The where clause always starts with this condition, so sbWhere is never empty. Every
		// later condition is therefore joined with " AND ", and result is never set to null below.
		sbWhere.append("is_deleted = 0");
		if (!CollectionUtils.isEmpty(searchMap)) {
			for (Map<String, Object> mp : searchMap) { // 検索条件順ループ
				String key = (String) mp.get("cond_no");
				String searchInputType = (String) mp.getOrDefault("data_input_type", SpecialSearchInputType.NOT);
				String referDto = (String) mp.getOrDefault("refer_dto", "");
				String whereQuery = (String) mp.get("where_query");
				// whereQueryの{1}を変数値で取替
				if (!StringUtils.isEmpty(whereQuery)) {
					// パラメータ変換が不要な場合は直接where句に追加
					if (whereQuery.indexOf(REPLACE_MARKER) == -1) {
						if (!StringUtils.isEmpty(sbWhere.toString())) {
							sbWhere.append(" AND ");
						}
						sbWhere.append(whereQuery);
					} else if ((SearchInputType.RANGETEXT.equals(searchInputType))
							|| (SearchInputType.RANGENUM.equals(searchInputType))
							|| (SearchInputType.RANGEDAY.equals(searchInputType))) { // 範囲検索 ( From ～ To ) の場合
						// For a range, where_query takes the from value and where_query_end the to
						// value, and each side is added only when its value is non-empty. For
						// example, cond_no 3 with where_query "price >= {1}", c_3_from=100 and no
						// c_3_to appends " AND price >= " followed by the escaped 100.
						String whereQueryEnd = (String) mp.get("where_query_end");
						String searchDataFirst = ActionUtil.getActionParamString(request, "c_" + key + "_from", "");
						// A non-empty refer_dto replaces the request value with the dto entry
						// named refer_dto plus "_from", and "_to" for the end value below.
						if (!StringUtils.isEmpty(referDto)) {
							searchDataFirst = (String) ParamUtil.getParamValueByType("dto", referDto + "_from", dto);
						}
						String searchDataEnd = ActionUtil.getActionParamString(request, "c_" + key + "_to", "");
						if (!StringUtils.isEmpty(referDto)) {
							searchDataEnd = (String) ParamUtil.getParamValueByType("dto", referDto + "_to", dto);
						}
						if (!StringUtils.isEmpty(searchDataFirst)) {
							String whereQueryFormat = whereQuery.replace(REPLACE_MARKER,
									SQLUtil.escapeSqlString(searchDataFirst));
							if (!StringUtils.isEmpty(sbWhere.toString())) {
								sbWhere.append(" AND ");
							}
							sbWhere.append(whereQueryFormat);
						}
						if (!StringUtils.isEmpty(searchDataEnd)) {
							String whereQueryFormat = whereQueryEnd.replace(REPLACE_MARKER,
									SQLUtil.escapeSqlString(searchDataEnd));
							if (!StringUtils.isEmpty(sbWhere.toString())) {
								sbWhere.append(" AND ");
							}
							sbWhere.append(whereQueryFormat);
						}
					} else if (SearchInputType.CHECKBOX.equals(searchInputType)) {
						// チェックボックスの場合は値数は分からないのでwhere_queryはandではなくorでの接続
						// チェックボックスの条件分
						StringBuffer ret = new StringBuffer();
						// The request holds an array of checked values under c_<cond_no>. Each
						// non-empty value yields "( where_query )" with {1} replaced. These are
						// joined by OR, and the group is wrapped in one more pair of parentheses,
						// so values a and b give "( ( q(a) ) OR ( q(b) ) )". A null array adds
						// nothing.
						String[] arr = (String[]) request.get("c_" + key);
						if (!StringUtils.isEmpty(referDto)) {
							arr = (String[]) ParamUtil.getParamValueByType("dto", referDto, dto);
						}
						if (arr != null) {
							for (int i = 0; i < arr.length; i++) {
								String searchData = arr[i];
								if (!StringUtils.isEmpty(ret.toString())) {
									ret.append(" OR ");
								}
								if (!StringUtils.isEmpty(searchData)) {
									ret.append(" ( ");
									ret.append(whereQuery.replace(REPLACE_MARKER,
											SQLUtil.escapeSqlString(searchData)));
									ret.append(" ) ");
								}
							}
							if (!StringUtils.isEmpty(ret.toString())) {
								ret.insert(0, " ( ");
								ret.append(" ) ");
								if (!StringUtils.isEmpty(sbWhere.toString())) {
									sbWhere.append(" AND ");
								}
								sbWhere.append(ret.toString());
							}
						}
					} else {
						String searchData = "";
						// Multi-select values are read through the overload that takes the ", "
						// separator and the input-type code parsed as an int.
						if (SearchInputType.FOREIGN_MULTI.equals(searchInputType)) {
							searchData = ActionUtil.getActionParamString(request, "c_" + key, ", ",
									Integer.parseInt(searchInputType), true);
							if (!StringUtils.isEmpty(referDto)) {
								searchData = (String) ParamUtil.getParamValueByType("dto", referDto, dto);
							}
						} else {
							searchData = ActionUtil.getActionParamString(request, "c_" + key, "");
							if (!StringUtils.isEmpty(referDto)) {
								searchData = (String) ParamUtil.getParamValueByType("dto", referDto, dto);
							}
						}
						// When no value was submitted, only a HIDDEN condition is still added, and
						// its where_query goes in as written, still holding {1}.
						if (!CheckUtil.isEmpty(searchData)) {
							String whereQueryFormat = whereQuery.replace(REPLACE_MARKER,
									SQLUtil.escapeSqlString(searchData));
							if (!CheckUtil.isEmpty(sbWhere.toString())) {
								sbWhere.append(" AND ");
							}
							sbWhere.append(whereQueryFormat);
						} else if (SearchInputType.HIDDEN.equals(searchInputType)) {
							if (!StringUtils.isEmpty(whereQuery)) {
								if (!CheckUtil.isEmpty(sbWhere.toString())) {
									sbWhere.append(" AND ");
								}
								sbWhere.append(whereQuery);
							}
						}
					}
				}
			}
		}
		result = sbWhere.toString();
		if ("".equals(result)) {
			result = null;
		}
		// Stored in the shared where field, which getRows passes to the query.
		this.where = result;
	}

	/**
	 * 
	 * <pre>
	 * 概要：ソート順を取得
	 * </pre>
	 *
	 * 
	 */
	private void buildSortBySortNo() {
		// On entry, sort holds the record_no chosen earlier, as set by setBasicParams; on exit, it
		// holds the matching entry's order_query. So this must run once, after setBasicParams and
		// before getRows. With sort "2" and entries whose record_no are 1 and 2, the second
		// entry's order_query is used. With no match, the first entry is used. With empty
		// sortData, sort becomes "".
		String result = "";
		Map<String, Object> data = null;
		if (!CollectionUtils.isEmpty(sortData)) {
			// sortが以前選択されたソート情報である場合
			if (!StringUtils.isEmpty(sort)) {
				for (Map<String, Object> mp : sortData) {
					// record_no is compared as a string, so a missing record_no becomes "" and can
					// never equal a non-empty sort.
					String sortNo = StringUtil.defaultString(mp.get("record_no"), "");
					if (sort.equals(sortNo)) {
						data = mp;
						break;
					}
				}
			}
			// 以前選択されたソート情報がない場合は、初期のソート条件を取得
			if (data == null) {
				data = sortData.get(0);
			}
			result = StringUtil.defaultString(data.get("order_query"), "");
		}
		// ソート句を設定
		this.sort = result;
	}

	/**
	 * 
	 * <pre>
	 * 概要：列ごとにファイルパス情報を設定
	 * </pre>
	 *
	 * @param row
	 * @param column
	 * @return
	 * @throws PhotonModuleException
	 */
	private Map<String, Object> generateImpPath(Map<String, Object> row, Map<String, Object> column)
			throws PhotonModuleException {
		// Adds keys named after col_cd. For col_cd "photo", photo_file_dir is added only when
		// file_context_path_system_setting_id is set; it holds the note value of that entry in
		// common's systemsetting, and common must be non-null in that case. photo_file_sub_dir is
		// added only when the lookup returns a non-empty file_dir. photo_file_name always copies
		// the row's photo value.
		Map<String, Object> result = row;
		String key = (String) column.get("col_cd");
		String fileDir = StringUtils.defaultString((String) column.get("file_context_path_system_setting_id"), "");
		if (!StringUtils.isEmpty(fileDir)) {
			String rootPath = getValueFromSystemSetting(common.get("systemsetting"), fileDir, "note");
			result.put(key + "_file_dir", rootPath);
		}
		String fileSubDir = "";
		String select = StringUtils.defaultString((String) column.get("sub_dir_name_select_query"), "");
		if (!StringUtils.isEmpty(select)) {
			// The string built by makeKeyJsonStr from keyColumns and this row becomes the
			// condition of the sub-directory query.
			fileSubDir = getSubDir(select, makeKeyJsonStr(keyColumns, result, false));
		}
		if (!StringUtils.isEmpty(fileSubDir)) {
			result.put(key + "_file_sub_dir", fileSubDir);
		}
		result.put(key + "_file_name", result.get(key));
		return result;
	}

	/**
	 * Runs the given select expression against the current tenant and edit table inside a required
	 * transaction. It returns file_dir from the first row, or "" when no row comes back.
	 */
	private String getSubDir(String columns, String where) throws PhotonModuleException {
		TransactionManager tm = DomaConfig.singleton().getTransactionManager();
		final JsonDataDao dao = new JsonDataDaoImpl();
		List<Map<String, Object>> resultList = tm.required(() -> dao.selectRowForDownload(tenantId, editTableCd, columns, where));
		String ret = "";
		if (!CollectionUtils.isEmpty(resultList)) {
			ret = (String) resultList.get(0).get("file_dir");
		}
		return ret;
	}

	/**
	 * 
	 * <pre>
	 * 概要：数値整形
	 * 詳細：表示値を丸めて表示上の桁数・少数点桁数に合わせる
	 * </pre>
	 *
	 * @param row
	 * @param value
	 * @param column
	 * @return
	 */
	private Map<String, Object> formatNumber(Map<String, Object> row, String value, Map<String, Object> column) {
		// Rewrites the value only when text_data_format is NUMERIC. FIX takes the integral and
		// decimal digit counts from the column definition. AO looks them up by property name in
		// common's aladdinsetting map. Both truncate and use PATTERN_1. Any other combination
		// returns the row untouched.
		Map<String, Object> result = row;
		String textDataFormat = (String) column.get("text_data_format"); // テキストの場合の数値データ設定
		String textNumberDigitDiv = (String) column.get("text_number_digit_div"); // テキストの場合の数値データ丸め指定
		String dbColumnName = (String) column.get("col_cd"); // データベースのカラム名

		if (TextDataFormat.NUMERIC.equals(textDataFormat) && TextNumberDigitDiv.FIX.equals(textNumberDigitDiv)) {
			// 「数値」且つ「固定値」の場合
			String digitNum = String.valueOf(column.get("text_number_digit_integral")); // 整数部の桁数
			String decimalPointNum = String.valueOf(column.get("text_number_digit_decimal")); // 小数部の桁数
			String roundingDiv = FractionDiv.DOWN; // 切り捨て
			// 表示値を丸めて表示上の桁数・少数点桁数に合わせる
			String strResult = AoUtil.convAoRounding(value, "1", digitNum, decimalPointNum,
					roundingDiv, AoUtil.DispPattern.PATTERN_1);
			result.put(dbColumnName, strResult);
		}
		if (TextDataFormat.NUMERIC.equals(textDataFormat) && TextNumberDigitDiv.AO.equals(textNumberDigitDiv)) {
			// 「数値」且つ「ＡＯ指定値」の場合
			String digitNumAoName = StringUtils.defaultString((String) column.get("ao_set_name_digit_integral"), "");
			String decimalPointNumAoName = StringUtils.defaultString((String) column.get("ao_set_name_digit_decimal"),
					"");
			@SuppressWarnings("unchecked")
			Map<String, Object> aladdinSetting = (Map<String, Object>) MapUtils.getMap(common, "aladdinsetting");
			String digitNum = getValueFromSystemSetting(aladdinSetting, digitNumAoName, "value"); // 整数部の桁数
			String decimalPointNum = getValueFromSystemSetting(aladdinSetting, decimalPointNumAoName, "value"); // 小数部の桁数
			String roundingDiv = FractionDiv.DOWN; // 切り捨て
			// 表示値を丸めて表示上の桁数・少数点桁数に合わせる
			String strResult = AoUtil.convAoRounding(value, "1", digitNum, decimalPointNum,
					roundingDiv, AoUtil.DispPattern.PATTERN_1);
			result.put(dbColumnName, strResult);
		}
		return result;
	}

	/**
	 * These getters satisfy the abstract accessors that the base class calls in setBasicParams,
	 * formatRow and convValueDigit.
	 */
	@Override
	public List<Map<String, Object>> getColumnMap() {
		return columnMap;
	}

	public void setColumnMap(List<Map<String, Object>> columnMap) {
		this.columnMap = columnMap;
	}

	@Override
	public List<Map<String, Object>> getSearchMap() {
		return searchMap;
	}

	public void setSearchMap(List<Map<String, Object>> searchMap) {
		this.searchMap = searchMap;
	}

	@Override
	public List<Map<String, Object>> getSortData() {
		return sortData;
	}

	public void setSortData(List<Map<String, Object>> sortData) {
		this.sortData = sortData;
	}

	@Override
	public List<Map<String, Object>> getKeyColumns() {
		return keyColumns;
	}

	public void setKeyColumns(List<Map<String, Object>> keyColumns) {
		this.keyColumns = keyColumns;
	}

	@Override
	public Map<String, Object> getCommon() {
		return common;
	}

	public void setCommon(Map<String, Object> common) {
		this.common = common;
	}

	@Override
	public SearchForm getSearchForm() {
		return searchForm;
	}

	public void setSearchForm(SearchForm searchForm) {
		this.searchForm = searchForm;
	}

	public String getDeleteType() {
		return deleteType;
	}

	public void setDeleteType(String deleteType) {
		this.deleteType = deleteType;
	}
}
