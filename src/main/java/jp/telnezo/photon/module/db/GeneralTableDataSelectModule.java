/*
 * Lists rows of the JSON-valued table tableCd, either straight from a cached list or by one query
 * inside a Doma transaction. execute resolves each paramJson entry to a value, then passes column,
 * condition and sort fragments to JsonDataDao.selectTableData. In every fragment, a {{path}}
 * template becomes DT.VAL->>$$path$$ and single quotes become PostgreSQL dollar quotes.
 * buildSearchConditions also appends each used value to conditionValues, which the DAO receives as
 * a separate argument and the conditions reference as PRM.VALS[n]. The returned count comes from
 * the first row.
 */
package jp.telnezo.photon.module.db;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.telnezo.photon.annotation.ModuleParam;
import jp.telnezo.photon.annotation.ModuleVersion;
import jp.telnezo.photon.dao.DomaConfig;
import jp.telnezo.photon.dao.JsonDataDao;
import jp.telnezo.photon.dao.JsonDataDaoImpl;
import jp.telnezo.photon.exception.PhotonModuleException;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;
import jp.telnezo.photon.util.ParamUtil;

import org.apache.commons.lang.StringUtils;
import org.seasar.doma.jdbc.tx.TransactionManager;

/**
 * 汎用テーブルデータ選択モジュール.
 *
 * <p>
 * テーブルコードで指定したテーブルデータの一覧を取得するモジュールです。<br>
 * </p>
 *
 */
@ModuleVersion("1.0.0")
public class GeneralTableDataSelectModule implements PhotonModule {

  @ModuleParam(required = true)
  private String tenantId;
  @ModuleParam(required = true)
  private String tableCd;
  /**
   * Maps output aliases to expression templates that use {{path}} for a field of the row's JSON
   * value.
   */
  @ModuleParam(required = true)
  private Map<String, Object> columns; //抜き出すカラム名
  /**
   * Maps parameter names to condition templates. A condition is used only when params holds a
   * non-empty string under the same name.
   */
  @ModuleParam(required = true)
  private Map<String, Object> searchConditions; //表示条件式(JSONData.VAL)
  @ModuleParam(required = true)
  private Map<String, Object> sortConditions; //並び順(JSONData.VAL)
  @ModuleParam(required = true)
  private Map<String, Object> paramJson; //表示条件式にバインドするparamValue
  @ModuleParam(required = false)
  private Map<String, Object> cacheKeys;
  @ModuleParam(required = false)
  private List<Map<String, Object>> cacheList;
  /**
   * When true, the query is skipped and cacheList is returned as the list, with no count entry.
   */
  @ModuleParam(required = true)
  private boolean cacheExist = false;
  @ModuleParam(required = true)
  private int offset = 0; //ページング取得の場合の取得開始位置
  @ModuleParam(required = true)
  private int limit = 5;  //ページング取得の場合の取得件数

  private static final String JSON_TABLE_ALIAS = "DT.VAL";
  /**
   * Marks where the parameter's value goes in a search condition template.
   */
  private static final String PARAM_HOLDER = "{1}";

  public String getTenantId() {
    return tenantId;
  }

  public void setTenantId(String tenantId) {
    this.tenantId = tenantId;
  }

  public String getTableCd() {
    return tableCd;
  }

  public void setTableCd(String tableCd) {
    this.tableCd = tableCd;
  }

  public Map<String, Object> getTargetColumns() {
    return columns;
  }

  public void setColumns(Map<String, Object> columns) {
    this.columns = columns;
  }

  public Map<String, Object> getSearchConditions() {
    return searchConditions;
  }

  public void setSearchConditions(Map<String, Object> searchConditions) {
    this.searchConditions = searchConditions;
  }

  public Map<String, Object> getSortConditions() {
    return sortConditions;
  }

  public void setSortConditions(Map<String, Object> sortConditions) {
    this.sortConditions = sortConditions;
  }

  public Map<String, Object> getParamJson() {
    return paramJson;
  }

  public void setParamJson(Map<String, Object> paramJson) {
    this.paramJson = paramJson;
  }

  public Map<String, Object> getCacheKeys() {
    return cacheKeys;
  }

  public void setCacheKeys(Map<String, Object> cacheKeys) {
    this.cacheKeys = cacheKeys;
  }

  public List<Map<String, Object>> getCacheList() {
    return cacheList;
  }

  public void setCacheList(List<Map<String, Object>> cacheList) {
    this.cacheList = cacheList;
  }

  public boolean isCacheExist() {
    return cacheExist;
  }

  public void setCacheExist(boolean cacheExist) {
    this.cacheExist = cacheExist;
  }

  public int getOffset() {
    return offset;
  }

  public void setOffset(int offset) {
    this.offset = offset;
  }

  public int getLimit() {
    return limit;
  }

  public void setLimit(int limit) {
    this.limit = limit;
  }

  /**
   * モジュール実行処理.
   *
   * @param context コンテキスト
   * @return 処理結果
   * @throws PhotonModuleException 例外
   */
  @Override
  public ModuleResult execute(ModuleContext context) throws PhotonModuleException {
    ModuleResult result = new ModuleResult();

    //paramJsonからparamList作成
    Map<String, Object> params = new LinkedHashMap<String, Object>();
    if (paramJson != null) {
      Map<String, String> paramInfo = null;
      for (Map.Entry<String, Object> param : paramJson.entrySet()) {
        paramInfo = (Map<String, String>) param.getValue();

        // Each paramJson value is a map of type and val, which ParamUtil resolves against the DTO.
        params.put(param.getKey(), ParamUtil.getParamValueByType(paramInfo.get("type"), paramInfo.get("val"), context.getDto()));
      }
    }

    //select実行
    TransactionManager tm = DomaConfig.singleton().getTransactionManager();
    JsonDataDao dao = new JsonDataDaoImpl();


    if (cacheExist) {
      result.getReturnData().put("list", cacheList);
    } else {
      // Java evaluates the call's arguments left to right, so buildSearchConditions has filled
      // this list before selectTableData receives it.
      List<String> conditionValues = new ArrayList<String>();
      List<Map<String, Object>> queryResult = tm.required(() -> {
        return dao.selectTableData(tenantId, tableCd, buildTargetColumns(columns), buildSearchConditions(searchConditions, params, conditionValues), buildSortConditions(sortConditions), offset, limit, conditionValues);
      });
      result.getReturnData().put("list", queryResult);

      // The count is read from the first row's count column, and an empty result gives 0.
      if (queryResult.size() > 0) {
        result.getReturnData().put("count", queryResult.get(0).get("count"));
      } else {
        result.getReturnData().put("count", 0);
      }
    }


    return result;
  }

  /**
   * For {"name": "{{name}}"} the fragment is "DT.VAL->>$$name$$ name". The trailing comma is cut
   * off at the end, so an empty map makes substring(0, -1) throw.
   */
  private String buildTargetColumns(Map<String, Object> targetColumns) {
    StringBuilder builder = new StringBuilder();
    for (String key : targetColumns.keySet()) {
      String value = (String) targetColumns.get(key);
      String prefix = JSON_TABLE_ALIAS + "->>$$";
      String convertValue = StringUtils.replaceEach(value, new String[]{"{{", "}}"}, new String[]{prefix, "$$"});

      builder.append(convertValue.replace("'", "$$"));
      builder.append(" ");
      builder.append(key);
      builder.append(",");
    }
    String columns = builder.toString();
    return columns.substring(0, columns.length() - 1);
  }

  private String buildSearchConditions(Map<String, Object> searchConditions, Map<String, Object> params, List<String> conditionValues) {
    StringBuilder builder = new StringBuilder();

    for (String key : searchConditions.keySet()) {
      String value = (String) searchConditions.get(key);
      // A null or empty parameter drops its condition entirely, so no value is added to
      // conditionValues for it.
      if (value != null && !StringUtils.isEmpty((String) params.get(key))) {
        String prefix = JSON_TABLE_ALIAS + "->>$$";
        String convertValue = StringUtils.replaceEach(value, new String[]{"{{", "}}"}, new String[]{prefix, "$$"});
        String searchData = (String) params.get(key);
        // The index is the list size after adding, so the first value is PRM.VALS[1], which
        // matches PostgreSQL's 1-based arrays.
        conditionValues.add(searchData); //値はバインド変数で渡し、条件式からは PRM.VALS[n] で参照する
        String whereQueryValue = searchData != null ? bindParamHolder(convertValue, conditionValues.size()) : convertValue;

        builder.append(" AND ");
        // Quotes are replaced only after bindParamHolder has used them to find quoted
        // placeholders, and the quotes it inserted are converted too, so '%'||PRM.VALS[1]||'%'
        // ends up as $$%$$||PRM.VALS[1]||$$%$$.
        builder.append(whereQueryValue.replace("'", "$$"));
      }
    }

    return builder.toString();
  }

  /** {1} を PRM.VALS[n] に置き換える。引用符の外にある {1} は数値として比較する. */
  private String bindParamHolder(String condition, int valueIndex) {
    StringBuilder builder = new StringBuilder();
    int start = 0;
    // Scans each {1} in turn. An odd count of single quotes before it means it sits inside a
    // literal, so "{{name}} like '%{1}%'" becomes "... like '%'||PRM.VALS[1]||'%'", while "{{age}}
    // >= {1}" becomes "... >= PRM.VALS[1]::numeric".
    for (int at = condition.indexOf(PARAM_HOLDER); at >= 0; at = condition.indexOf(PARAM_HOLDER, start)) {
      boolean quoted = StringUtils.countMatches(condition.substring(0, at), "'") % 2 == 1;
      builder.append(condition, start, at).append(quoted ? "'||PRM.VALS[" + valueIndex + "]||'" : "PRM.VALS[" + valueIndex + "]::numeric");
      start = at + PARAM_HOLDER.length();
    }
    return builder.append(condition.substring(start)).toString();
  }

  /**
   * Keys are field templates and values are an optional direction, so {"{{created}}": "desc"}
   * gives "DT.VAL->>$$created$$ desc". Entries are separated by ", ".
   */
  private String buildSortConditions(Map<String, Object> sortConditions) {
    StringBuilder builder = new StringBuilder();
    boolean isFirst = true;

    for (String key : sortConditions.keySet()) {
      String prefix = JSON_TABLE_ALIAS + "->>$$";
      String convertKey = StringUtils.replaceEach(key, new String[]{"{{", "}}"}, new String[]{prefix, "$$"});
      if (!isFirst) {
        builder.append(", ");
      }
      builder.append(convertKey.replace("'", "$$"));
      String value = (String) sortConditions.get(key);
      if (value != null) {
        builder.append(" ");
        builder.append(value);
      }
      isFirst = false;
    }

    return builder.toString();
  }

}
