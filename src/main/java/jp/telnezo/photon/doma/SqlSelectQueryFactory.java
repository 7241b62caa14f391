/*
 * Builds a lazily fetched Doma select query from SQL text, or from an SQL file, plus request
 * parameters. After parsing, the node tree is walked to collect every bind variable name. Names
 * the caller did not supply are added with a null value and an empty type description, so each
 * variable in the SQL gets a parameter. Each parameter is then bound with a Java type chosen from
 * its type description, covering arrays, numbers, lists, maps and strings. getVariableName is the
 * recursive helper for the collection step.
 */
package jp.telnezo.photon.doma;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.telnezo.photon.dao.DomaConfig;
import jp.telnezo.photon.dto.ActionDto;
import jp.telnezo.photon.exception.PhotonModuleException;
import jp.telnezo.photon.util.StringUtil;

import org.apache.commons.collections.map.HashedMap;
import org.apache.commons.lang3.StringUtils;
import org.seasar.doma.FetchType;
import org.seasar.doma.internal.jdbc.sql.SqlParser;
import org.seasar.doma.internal.jdbc.sql.node.BindVariableNode;
import org.seasar.doma.jdbc.SqlLogType;
import org.seasar.doma.jdbc.SqlNode;
import org.seasar.doma.jdbc.query.SqlSelectQuery;

/**
 * SqlSelectQueryFactory
 */
public class SqlSelectQueryFactory extends AbstractSqlQueryFactory {

    /**
     * SqlSelectQueryFactoryのインスタンスを生成
     *
     * @return	SqlSelectQueryFactory 	ファクトリのインスタンス
     *
     */
    public static SqlSelectQueryFactory newInstance() {
        return new SqlSelectQueryFactory();
    }

    /**
     * SQLファイルを読み込み、SelectSQLをSqlSelectQueryにして返却
     *
     * @param srcParams
     * @param dto
     * @param sqlFileDirPath
     * @param sqlFilePath
     * @return	SqlSelectQuery 	SQL検索クエリ
     *
     */
    public SqlSelectQuery createSelectQueryFromFile(Map<String, Object> srcParams, ActionDto dto,
            String sqlFileDirPath, String sqlFilePath) throws PhotonModuleException {
        // SQLファイル形式のSQLをSqlSelectQueryに変換
        String sql = readSqlFile(sqlFileDirPath, sqlFilePath);
        return createSelectQuery(srcParams, dto, sql);
    }

    public SqlSelectQuery createSelectQuery(Map<String, Object> srcParams, ActionDto dto, String sql)
            throws PhotonModuleException {
        // params and paramTypes are keyed alike. Every key of params, including those added below,
        // must map in paramTypes to a map with "type" and "data_type" entries.
        Map<String, Object> params = createSqlParams(srcParams, dto);
        Map<String, Object> paramTypes = createSqlParamTypes(srcParams);
        SqlParser parser = createSqlParser(sql);
        SqlSelectQuery selectQuery = new SqlSelectQuery();
        // コンフィグのセット
        selectQuery.setConfig(DomaConfig.singleton());
        // コールドクラスのセット
        selectQuery.setCallerClassName(this.getClass().getName());
        // コーラーメソットのセット
        selectQuery.setCallerMethodName("execute");
        // FeatchTypeを遅延実行のFeatchtypeLazyにセット
        selectQuery.setFetchType(FetchType.LAZY);
        // SQLログをフォーマットにセット
        selectQuery.setSqlLogType(SqlLogType.FORMATTED);
        // SQLノードのセット
        SqlNode sn = parser.parse();
        selectQuery.setSqlNode(sn);

        // 必須のKeyをnull値セット
        List<String> paramFromSqlFile = new ArrayList<String>();
        this.getVariableName(sn, paramFromSqlFile);
        for (String p : paramFromSqlFile) {
            if (!params.containsKey(p)) {
                params.put(p, null);
                // The empty type and data_type send these keys to the final String branch. A
                // variable missing from the request is therefore bound as the empty string rather
                // than left unbound.
                paramTypes.put(p, new HashedMap() {
                    {
                        put("type", "");
                        put("data_type", "");
                    }
                });
            }
        }

        // パラメータにキーと値をセットする（値がnullの場合はデフォルト値とする）
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // 値のデータ型がリストならListとして登録する
            Map<String, String> typeDataTypeMap = (Map<String, String>) paramTypes.get(entry.getKey());
            String type = typeDataTypeMap.get("type");
            String dataType = typeDataTypeMap.get("data_type");
            Class clazz = null;
            Object defValue = null;
            Object setValue = null;
            // A multi-valued parameter must hold a String array, which is bound as a List. For
            // example, {"1","2"} with data_type number becomes [1, 2], and a non-integer item
            // throws NumberFormatException.
            if ("param_multi".equals(type)) {
                clazz = List.class;
                String[] strArr = (String[]) entry.getValue();
                if ("number".equals(dataType)) {
                    List<Integer> list = new ArrayList<Integer>();
                    for (String item : strArr) {
                        list.add(Integer.parseInt(item));
                    }
                    setValue = list;
                } else {
                    List<String> list = new ArrayList<String>();
                    for (String item : strArr) {
                        list.add(item);
                    }
                    setValue = list;
                }
            } else if ("number".equals(dataType)) {
                clazz = Integer.class;
                // Unlike the delete and insert factories, this parses the value's string form from
                // StringUtil.defaultString. An empty string becomes null, "42" becomes 42, and
                // other non-integer text throws NumberFormatException.
                setValue = StringUtil.defaultString(entry.getValue(), "").isEmpty() ? null : Integer.parseInt(StringUtil.defaultString(entry.getValue()));
            } else if ("text_list".equals(dataType)) {
                clazz = List.class;
                List<String> list = new ArrayList<String>();
                if (entry.getValue() != null) {
                    for (String item : (List<String>) entry.getValue()) {
                        list.add(item);
                    }
                }
                setValue = list;
            } else if ("object_list".equals(dataType)) {
                clazz = List.class;
                List<Object> list = new ArrayList<Object>();
                if (entry.getValue() != null) {
                    for (Object item : (List<Object>) entry.getValue()) {
                        list.add(item);
                    }
                }
                setValue = list;
            } else if ("text_map".equals(dataType)) {
                // Map values are bound as Map.class. For example, a text_map {a=x, b=y} is copied
                // entry by entry into the same order.
                clazz = Map.class;
                Map<String, String> map = new LinkedHashMap<>();
                if (entry.getValue() != null) {
                    for (Map.Entry<String, String> item : ((Map<String, String>) entry.getValue()).entrySet()) {
                        map.put(item.getKey(), item.getValue());
                    }
                }
                setValue = map;
            } else if ("object_map".equals(dataType)) {
                clazz = Map.class;
                Map<String, Object> map = new LinkedHashMap<>();
                if (entry.getValue() != null) {
                    for (Map.Entry<String, Object> item : ((Map<String, Object>) entry.getValue()).entrySet()) {
                        map.put(item.getKey(), item.getValue());
                    }
                }
                setValue = map;
            } else {
                // The fallback binds a String, and StringUtil.defaultString turns the value into
                // text. A null value ends up as "" through defValue.
                defValue = "";
                clazz = String.class;
                setValue = StringUtil.defaultString(entry.getValue(), "");
            }
            // Only the String branch has a non-null default, so a null number, list or map is
            // bound as null.
            selectQuery.addParameter(entry.getKey(), clazz, entry.getValue() == null ? defValue : setValue);
        }
        return selectQuery;
    }

    // SQLノードを再帰的に辿り、バインド変数名を重複なく収集する
    public void getVariableName(SqlNode sn, List<String> ret) {
        // This matches only nodes whose runtime class is exactly BindVariableNode, so a subclass
        // instance would not be collected. Empty names and names already in ret are skipped, which
        // keeps one entry per name in first-appearance order.
        if (BindVariableNode.class.equals(sn.getClass())) {
            BindVariableNode bvn = (BindVariableNode) sn;
            String name = bvn.getVariableName();
            if (!StringUtils.isEmpty(bvn.getVariableName()) && !ret.contains(name)) ret.add(name);
        }
        // Every child is visited whatever the node type, so variables nested inside other nodes
        // are found too. ret is the single accumulator shared by all recursive calls and must be
        // non-null.
        List<SqlNode> list = sn.getChildren();
        if (list.size() >= 1) {
            for (SqlNode child : list) {
                getVariableName(child, ret);
            }
        }
    }
}
