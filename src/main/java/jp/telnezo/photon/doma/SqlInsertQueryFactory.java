/*
 * Builds a Doma insert query from SQL text, or from an SQL file, plus request parameters. The text
 * is parsed into a node tree, and every parameter is bound with a Java type picked from its "type"
 * and "data_type" description. createInsertQueryFromFile reads the file and delegates to
 * createInsertQuery. The query is configured with the shared DomaConfig and returned unexecuted.
 */
package jp.telnezo.photon.doma;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.telnezo.photon.dao.DomaConfig;
import jp.telnezo.photon.dto.ActionDto;
import jp.telnezo.photon.exception.PhotonModuleException;

import org.seasar.doma.internal.jdbc.sql.SqlParser;
import org.seasar.doma.jdbc.SqlLogType;

/**
 * SqlInsertQueryFactory
 */
public class SqlInsertQueryFactory extends AbstractSqlQueryFactory {

    /**
     * SqlInsertQueryFactoryのインスタンスを生成
     *
     * @return	SqlInsertQueryFactory 	ファクトリのインスタンス
     *
     */
    public static SqlInsertQueryFactory newInstance() {
        return new SqlInsertQueryFactory();
    }

    /**
     * SQLファイルを読み込み、InsertSQLをPhotonSqlInsertQueryにして返却
     *
     * @param srcParams
     * @param dto
     * @param sqlFileDirPath
     * @param sqlFilePath
     * @return	PhotonSqlInsertQuery 	SQL登録クエリ
     *
     */
    public PhotonSqlInsertQuery createInsertQueryFromFile(Map<String, Object> srcParams, ActionDto dto,
            String sqlFileDirPath, String sqlFilePath) throws PhotonModuleException {
        String sql = readSqlFile(sqlFileDirPath, sqlFilePath);
        return createInsertQuery(srcParams, dto, sql);
    }

    public PhotonSqlInsertQuery createInsertQuery(Map<String, Object> srcParams, ActionDto dto, String sql)
            throws PhotonModuleException {
        // The loop below looks up a type description map for every key in params, so each value
        // key must also appear in paramTypes.
        Map<String, Object> params = createSqlParams(srcParams, dto);
        Map<String, Object> paramTypes = createSqlParamTypes(srcParams);
        SqlParser parser = createSqlParser(sql);
        PhotonSqlInsertQuery insertQuery = new PhotonSqlInsertQuery();
        // コンフィグのセット
        insertQuery.setConfig(DomaConfig.singleton());
        // コールドクラスのセット
        insertQuery.setCallerClassName(this.getClass().getName());
        // コーラーメソットのセット
        insertQuery.setCallerMethodName("execute");
        // SQLログをフォーマットにセット
        insertQuery.setSqlLogType(SqlLogType.FORMATTED);
        // SQLノードのセット
        insertQuery.setSqlNode(parser.parse());
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // 値のデータ型がリストならListとして登録する
            Map<String, String> typeDataTypeMap = (Map<String, String>) paramTypes.get(entry.getKey());
            String type = typeDataTypeMap.get("type");
            String dataType = typeDataTypeMap.get("data_type");
            Class clazz = null;
            Object defValue = null;
            Object setValue = null;
            // A "param_multi" value must be a String array and is bound as List.class. With
            // data_type number, {"10","20"} becomes [10, 20] through Integer.parseInt, and text
            // such as "x" throws NumberFormatException.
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
                // This is a cast rather than a parse: a number parameter must arrive as an Integer
                // or null.
                setValue = (Integer) entry.getValue();
            } else {
                // The fallback binds a String, and defValue makes a null value bind as "".
                defValue = "";
                clazz = String.class;
                setValue = (String) entry.getValue();
            }
            // パラメータにキーと値をセットする（値がnullの場合はデフォルト値とする）
            insertQuery.addParameter(entry.getKey(), clazz, entry.getValue() == null ? defValue : setValue);
        }
        return insertQuery;
    }

}
