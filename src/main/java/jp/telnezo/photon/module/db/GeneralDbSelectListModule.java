/*
 * Builds a SELECT statement as text from module parameters, runs it through DomaSQLQueryBuilder,
 * and returns the rows with a count and the requested page. execute first turns formItems into a
 * condition map that serves twice: the condition builder skips any search condition whose named
 * entry is blank, and the same map goes to the query builder with the SQL. buildSql joins the
 * field list, the surviving conditions, the chosen sort option and the paging clause. formatData
 * then replaces selected columns of each row with arrays parsed from JSON text.
 */
package jp.telnezo.photon.module.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jp.telnezo.photon.annotation.ModuleParam;
import jp.telnezo.photon.dao.builder.DomaSQLQueryBuilder;
import jp.telnezo.photon.dto.ActionDto;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;
import jp.telnezo.photon.util.JsonUtil;
import jp.telnezo.photon.util.ParamUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 汎用Select(複数)モジュール.
 *
 * <p>
 * テーブル名,SELECTするカラム,検索条件,ソート条件のパラメータを指定して一覧データを取得するSQLを実行するモジュールです。<br>
 * 実行するSQLのパターンは取得目的に合わせて変化する事が多い為、PG開発者はテーブルの内容などを参照しつつ柔軟に対応する必要があります。<br>
 * </p>
 *
 */
public class GeneralDbSelectListModule implements PhotonModule {

  /**
   * Inserted as written after FROM.
   */
  @ModuleParam(required = true)
  private String searchTargetTable;
  /**
   * In each map, the keys are output aliases and the values are the select expressions.
   */
  @ModuleParam(required = true)
  private List<Map<String, Object>> columns;
  /**
   * Each map has key, type and value, plus either target_field or, for type "or", targets. value
   * is copied into the SQL text, while key names the condParams entry that decides whether the
   * condition applies.
   */
  @ModuleParam(required = false)
  private List<Map<String, Object>> searchConditions;
  /**
   * Expected to hold "list", the sort options, and "value", the list_value of the chosen option.
   */
  @ModuleParam(required = false)
  private Map<String, Object> sortConditions;
  /**
   * Maps each parameter name to a map holding either a fixed "value" or a "values" map of type and
   * val that is resolved at run time.
   */
  @ModuleParam(required = false)
  private Map<String, Object> formItems;
  /**
   * Kept as text because it is written into LIMIT, and it is also parsed as an int to compute
   * OFFSET.
   */
  @ModuleParam(required = false)
  private String limit;
  /**
   * Maps result column aliases to one of the type names known to getTypeConvertMap.
   */
  @ModuleParam(required = false)
  private List<Map<String, Object>> dataFormat;


  public String getSearchTargetTable() {
    return searchTargetTable;
  }

  public void setSearchTargetTable(String searchTargetTable) {
    this.searchTargetTable = searchTargetTable;
  }

  public List<Map<String, Object>> getColumns() {
    return columns;
  }

  public void setColumns(List<Map<String, Object>> columns) {
    this.columns = columns;
  }

  public List<Map<String, Object>> getSearchConditions() {
    return searchConditions;
  }

  public void setSearchConditions(List<Map<String, Object>> searchConditions) {
    this.searchConditions = searchConditions;
  }

  public Map<String, Object> getSortConditions() {
    return sortConditions;
  }

  public void setSortConditions(Map<String, Object> sortConditions) {
    this.sortConditions = sortConditions;
  }

  public Map<String, Object> getFormItems() {
    return formItems;
  }

  public void setFormItems(Map<String, Object> formItems) {
    this.formItems = formItems;
  }

  public String getLimit() {
    return limit;
  }

  public void setLimit(String limit) {
    this.limit = limit;
  }

  public List<Map<String, Object>> getDataFormat() {
    return dataFormat;
  }

  public void setDataFormat(List<Map<String, Object>> dataFormat) {
    this.dataFormat = dataFormat;
  }

  /**
   * formatData only checks whether a type name is a key here; its switch does the actual array
   * conversion.
   */
  private Map<String, Class<?>> getTypeConvertMap() {
    Map<String, Class<?>> typeConvertMap = new HashMap<String, Class<?>>();
    typeConvertMap.put("int", Integer.class);
    typeConvertMap.put("int[]", Integer[].class);
    typeConvertMap.put("text", String.class);
    typeConvertMap.put("text[]", String[].class);
    return typeConvertMap;
  }

  /**
   * モジュール実行処理.
   *
   * @param context コンテキスト
   * @return 処理結果
   */
  @Override
  public ModuleResult execute(ModuleContext context) {

    ActionDto dto = context.getDto();

    // These defaults make buildSqlSortConditions return an empty string when no sort setting is
    // given.
    List<Map<String, Object>> sortConditionList = new LinkedList<Map<String, Object>>();
    String selectedSortValue = "";

    if (sortConditions != null) {
      sortConditionList = (List<Map<String, Object>>) sortConditions.get("list");
      selectedSortValue = (String) sortConditions.get("value");
    }

    // formItemを設定した検索条件（Map）を作成
    Map<String, Object> condParams = new LinkedHashMap<String, Object>();
    // Must run before the SQL is built, because buildSqlSearchConditions reads condParams to drop
    // blank conditions.
    setCondParam(condParams, dto);

    // 明示的にページ数設定されている場合は受け取る
    Object offsetObj = getParamValue(condParams, "p", null);
    // "p" is a 1-based page number taken from the form item of that name. null means no OFFSET is
    // written.
    String offset = (offsetObj != null) ? offsetObj.toString() : null;

    // Arguments are in the order buildSql writes them: table, fields, conditions, sorts, then the
    // paging values.
    String query = buildSql(searchTargetTable,
        buildSqlFields(columns),
        buildSqlSearchConditions(searchConditions, condParams),
        buildSqlSortConditions(sortConditionList, selectedSortValue),
        limit, offset);

    ModuleResult result = new ModuleResult();

    // 基本形のresult設定
    result.getReturnData().put("data", new HashMap<String, Object>());
    // The empty data, empty list and zero count keep the result shape fixed when no rows come
    // back.
    result.getReturnData().put("list", new ArrayList<Map<String, Object>>());
    result.getReturnData().put("cnt", 0);

    if (!query.isEmpty()) {
      DomaSQLQueryBuilder queryBuilder = new DomaSQLQueryBuilder();
      // condParams is handed over together with the SQL and the DTO, so the query builder receives
      // the same values that decided which conditions were kept.
      List<Map<String, Object>> resultList = queryBuilder.getListResult(query, condParams, dto);

      // 特定カラムの型の変換対応
      formatData(resultList, dto);

      result.getReturnData().put("list", resultList);

      int cnt = 0;
      // cnt comes from a column aliased count in the first row, so the column list must include
      // one. For example, a first row with count "42" gives cnt 42, and that row is also returned
      // as data. Without such a column, cnt stays 0 even when rows exist.
      if (resultList != null && !resultList.isEmpty() && resultList.get(0).get("count") != null) {
        cnt = Integer.parseInt(String.valueOf(resultList.get(0).get("count")));
        result.getReturnData().put("data", resultList.get(0));
      }
      result.getReturnData().put("cnt", cnt);
    }
    // Echoes the page text as received, or null.
    result.getReturnData().put("p", offset);

    return result;
  }

  /**
   * 指定された型リストに合わせたDBから受け取った値の型変換を行う
   *
   * @param list DB検索結果
   */
  private void formatData(List<Map<String, Object>> list, ActionDto dto) {
    Map<String, Class<?>> typeConvertMap = getTypeConvertMap();
    Map<String, String> convertMap = new HashMap<String, String>();
    // Flattens all dataFormat maps into one alias-to-type map. A later map wins when two name the
    // same alias.
    if (dataFormat != null) {
      for (Map<String, Object> map : dataFormat) {
        for (String key : map.keySet()) {
          convertMap.put(key, (String) map.get(key));
        }
      }
    }

    if (list != null) {
      for (Map<String, Object> map : list) {
        for (String key : map.keySet()) {
          // Only columns with a known type are touched; all others keep the value the query
          // returned.
          if (convertMap.containsKey(key)) {
            if (typeConvertMap.containsKey(convertMap.get(key))) {
              String typeNameVal = convertMap.get(key);
              Object val = map.get(key);
              Object convertedVal = null;
              if (val != null) {
                // "text[]" and "int[]" parse the stored JSON array text into a String or Integer
                // array, while "int" and "text" pass the value through. Putting a value back under
                // an existing key leaves the key set unchanged, so the loop over keySet carries
                // on.
                switch (typeNameVal) {
                  case "text[]":
                    convertedVal = (JsonUtil.jsonToList((String) val)).toArray(new String[]{});
                    break;
                  case "int[]":
                    convertedVal = (JsonUtil.jsonToList((String) val)).toArray(new Integer[]{});
                    break;
                  default:
                    convertedVal = val;
                    break;
                }
              } else {
                convertedVal = null;
              }
              // 型変換
              map.put(key, convertedVal);
            }
          }
        }
      }
    }
  }

  /**
   * 画面表示項目と動的パラメータの内容から、検索条件Mapを作成する
   *
   * @param condParams 条件パラメータ
   * @param dto        画面情報
   */
  private void setCondParam(Map<String, Object> condParams, ActionDto dto) {
    // Each formItems value must itself be a map.
    if (formItems != null && !formItems.isEmpty()) {
      for (Map.Entry<String, Object> mp : formItems.entrySet()) {
        Map<String, Object> value = (Map<String, Object>) mp.getValue();
        Object convVal = value.get("value");

        // A "values" entry overrides "value". ParamUtil resolves val according to type against the
        // DTO.
        if (value.containsKey("values")) {
          String type = (String) ((Map<String, Object>) value.get("values")).get("type");
          String val = (String) ((Map<String, Object>) value.get("values")).get("val");
          convVal = ParamUtil.getParamValueByType(type, val, dto);
        }
        condParams.put(mp.getKey(), convVal);
      }
    }
  }

  /**
   * 各種パーツから取得用SQLを構築する
   *
   * @param table       SELECT対象のテーブル名
   * @param fields      SELECTするフィールドセット
   * @param conditions  検索条件文字列
   * @param sorts       ソート条件文字列
   * @param limit       1ページの件数取得上限
   * @param offset      ページ指定時のオフセット
   * @return            取得用SQL
   */
  private String buildSql(String table, String fields, String conditions, String sorts, String limit, String offset) {
    StringBuffer sql = new StringBuffer();
    sql.append("SELECT ");
    // buildSqlFields ends each field with a space, so FROM follows directly. For example, fields
    // "u.id as id ", table users, one age >= 20 condition, sort "id ", limit "10" and page "3"
    // give, spacing aside, SELECT u.id as id FROM users WHERE 1 = 1 and age >= 20 ORDER BY id
    // LIMIT 10 OFFSET 20.
    sql.append(fields);
    sql.append("FROM ").append(table).append(" ");
    // "WHERE 1 = 1" lets every condition piece start with " and " without a special first case.
    sql.append("WHERE 1 = 1 ");
    if (!conditions.isEmpty()) {
      sql.append(conditions);
    }
    if (!sorts.isEmpty()) {
      sql.append("ORDER BY ");
      sql.append(sorts);
    }

    if (!StringUtils.isEmpty(limit)) {
      sql.append("LIMIT " + limit + " ");
      // OFFSET is written only when limit is set. Page n skips limit * (n - 1) rows, so page 1
      // gives OFFSET 0 and page 3 with limit 10 gives OFFSET 20.
      if (!StringUtils.isEmpty(offset)) {
        int offsetVal = Integer.parseInt(limit) * (Integer.parseInt(offset) - 1);
        sql.append("OFFSET " + offsetVal + " ");
      }
    }

    return sql.toString();
  }

  /**
   * SQLのselectフィールドセットを作成する
   *
   * @param fields fields
   * @return fields
   */
  private String buildSqlFields(List<Map<String, Object>> fields) {
    // Commas go only between maps. Each key of a map adds "expression as alias ", so
    // {"name":"u.nm"} gives "u.nm as name ".
    StringBuffer sb = new StringBuffer();

    int cnt = 0;
    for (Map<String, Object> map : fields) {
      if (cnt > 0) {
        sb.append(",");
      }
      for (String key : map.keySet()) {
        sb.append(map.get(key) + " as " + key + " ");
      }
      cnt++;
    }

    return sb.toString();
  }

  /**
   * SQLの検索条件を作成する
   *
   * @param conditions conditions
   * @param params     params
   * @return conditions
   */
  private String buildSqlSearchConditions(List<Map<String, Object>> conditions, Map<String, Object> params) {
    StringBuffer sb = new StringBuffer();

    // カラム指定で指定文字列の一致判定を行い
    // OR条件で複数カラム検索する設定に対応

    if (conditions != null) {
      for (Map<String, Object> map : conditions) {

        // Missing settings default to empty strings.
        String key = (String) getParamValue(map, "key", "");
        String type = (String) getParamValue(map, "type", "");
        String value = (String) getParamValue(map, "value", "");

        boolean isBlank = false;
        String wherePiece = "";

        // For "or", the condition applies only when the named parameter is a non-empty string.
        // Each target map's field and type become "field op value", so two like targets a and b
        // with value V give "(a like V or b like V)".
        if ("or".equals(type)) {

          String paramValue = (String) getParamValue(params, key, "");
          isBlank = StringUtils.isEmpty(paramValue);

          if (!isBlank) {

            List<Map<String, Object>> targets = (List<Map<String, Object>>) getParamValue(map, "targets", "");
            List<String> wherePieceList = targets.stream()
                .collect(() -> new ArrayList<String>(),
                    (targetList, targetMap) -> {
                      targetList.add((String) targetMap.get("field") + " "
                          + getOperandFromTypeString((String) targetMap.get("type")) + " " + value);
                    }, (container1, container2) -> {
                      container1.addAll(container2);
                    });

            wherePiece = wherePieceList.stream()
                .filter(p -> p != null && !p.equals(""))
                .collect(Collectors.joining(" or ", "(", ")"));
          }

          // OR以外の条件
        } else {

          String targetField = (String) getParamValue(map, "target_field", "");

          if ("in".equals(type)) {

            // For "in", the parameter must be a String array. A missing key gives an empty array,
            // and a null value, an empty array or a single empty element all count as blank.
            String[] paramValues = (String[]) getParamValue(params, key, new String[]{});

            if (paramValues == null) {
              isBlank = true;
            } else if (paramValues.length == 0) {
              isBlank = true;
            } else if (paramValues.length == 1 && StringUtils.isEmpty(paramValues[0])) {
              isBlank = true;
            }

          } else {
            // For every other type, a missing, null or empty string marks the condition as blank.
            String paramValue = (String) getParamValue(params, key, "");
            isBlank = StringUtils.isEmpty(paramValue);
          }

          // The piece is built for every non-"or" type but kept only when the parameter is not
          // blank.
          wherePiece = targetField + " " + getOperandFromTypeString(type) + " " + value + " ";

        }

        if (!isBlank) {
          // Each kept piece starts with " and " so that it follows WHERE 1 = 1.
          sb.append(" and " + wherePiece);
        }
      }
    }

    return sb.toString();
  }

  /**
   * SQLのソート条件を作成する
   *
   * @param sorts         sorts
   * @param selectedValue selectedValue
   * @return ソート条件文字列
   */
  private String buildSqlSortConditions(List<Map<String, Object>> sorts, String selectedValue) {
    StringBuffer sb = new StringBuffer();
    if (sorts != null) {
      for (Map<String, Object> map : sorts) {
        // Only the option whose list_value equals the selected value adds its orders, joined by
        // commas. Selecting "new" with orders ["created desc", "id"] gives "created desc , id ".
        if (selectedValue != null && selectedValue.equals(map.get("list_value")) && map.get("orders") != null) {
          List<String> list = (List<String>) map.get("orders");

          int cnt = 0;
          for (String val : list) {
            if (cnt > 0) {
              sb.append(", ");
            }
            sb.append(val + " ");
            cnt++;
          }
        }
      }
    }

    return sb.toString();
  }

  /**
   * 検索区分からSQL比較演算子を取得する
   *
   * @param type 検索区分
   * @return SQL比較演算子
   */
  private String getOperandFromTypeString(String type) {
    // A null or unknown type falls back to "=".
    String ret = "=";
    if ("eq".equals(type)) {
      ret = "=";
    } else if ("ne".equals(type)) {
      ret = "!=";
    } else if ("gt".equals(type)) {
      ret = ">";
    } else if ("ge".equals(type)) {
      ret = ">=";
    } else if ("lt".equals(type)) {
      ret = "<";
    } else if ("le".equals(type)) {
      ret = "<=";
    } else if ("in".equals(type)) {
      ret = "in";
    } else if ("like".equals(type)) {
      ret = "like";
    }
    return ret;
  }

  /**
   * Mapの値を取得する(キーがない場合は既定値)
   *
   * @param map          Map
   * @param key          キー
   * @param defaultValue 既定値
   * @return 値
   */
  private Object getParamValue(Map<String, Object> map, String key, Object defaultValue) {
    // A key that is present with a null value returns null rather than the default, which is why
    // the "in" branch checks for null separately.
    return map.containsKey(key) ? map.get(key) : defaultValue;
  }

}
