/*
 * Turns SQL text, or an SQL file read by the parent factory, into a PhotonSqlUpdateQuery bound to
 * the shared DomaConfig. createUpdateQueryFromFile reads the file and hands the text to
 * createUpdateQuery. That method builds the parameter values and their type descriptions from the
 * same source map and parses the SQL. It sets logging and caller names, then adds each parameter
 * with a Java type chosen from its "type" and "data_type".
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
 * SqlUpdateQueryFactory
 */
public class SqlUpdateQueryFactory extends AbstractSqlQueryFactory {

    /**
     * SqlUpdateQueryFactoryのインスタンスを生成
     *
     * @return	SqlUpdateQueryFactory 	ファクトリのインスタンス
     *
     */
    public static SqlUpdateQueryFactory newInstance() {
        return new SqlUpdateQueryFactory();
    }

    /**
     * SQLファイルを読み込み、UpdateSQLをPhotonSqlUpdateQueryにして返却
     *
     * @param srcParams
     * @param dto
     * @param sqlFileDirPath
     * @param sqlFilePath
     * @return	PhotonSqlUpdateQuery 	SQL更新クエリ
     *
     */
    public PhotonSqlUpdateQuery createUpdateQueryFromFile(Map<String, Object> srcParams, ActionDto dto,
            String sqlFileDirPath, String sqlFilePath) throws PhotonModuleException {
        // readSqlFile comes from the parent class, and its text is parsed unchanged.
        String sql = readSqlFile(sqlFileDirPath, sqlFilePath);
        return createUpdateQuery(srcParams, dto, sql);
    }

    public PhotonSqlUpdateQuery createUpdateQuery(Map<String, Object> srcParams, ActionDto dto, String sql)
            throws PhotonModuleException {
        // Every key in params needs an entry in paramTypes, a map holding "type" and "data_type";
        // the loop below reads both for each key.
        Map<String, Object> params = createSqlParams(srcParams, dto);
        Map<String, Object> paramTypes = createSqlParamTypes(srcParams);
        SqlParser parser = createSqlParser(sql);
        // Config, caller names, log format and the parsed SQL node are all set before any
        // parameter is added.
        PhotonSqlUpdateQuery updateQuery = new PhotonSqlUpdateQuery();
        // コンフィグのセット
        updateQuery.setConfig(DomaConfig.singleton());
        // コールドクラスのセット
        updateQuery.setCallerClassName(this.getClass().getName());
        // コーラーメソットのセット
        updateQuery.setCallerMethodName("execute");
        // SQLログをフォーマットにセット
        updateQuery.setSqlLogType(SqlLogType.FORMATTED);
        // SQLノードのセット
        updateQuery.setSqlNode(parser.parse());
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // 値のデータ型がリストならListとして登録する
            Map<String, String> typeDataTypeMap = (Map<String, String>) paramTypes.get(entry.getKey());
            String type = typeDataTypeMap.get("type");
            String dataType = typeDataTypeMap.get("data_type");
            Class clazz = null;
            Object defValue = null;
            Object setValue = null;
            // A "param_multi" value must be a String[] and is bound as a List. Example: data_type
            // "number" with {"1","2"} binds [1, 2]; any other data_type binds the strings as
            // given.
            if ("param_multi".equals(type)) {
                clazz = List.class;
                String[] strArr = (String[]) entry.getValue();
                if ("number".equals(dataType)) {
                    List<Integer> list = new ArrayList<Integer>();
                    for (String item : strArr) {
                        // A non-integer item makes Integer.parseInt throw NumberFormatException.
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
                // A single number must already be an Integer. The cast does no parsing, so a
                // String here throws ClassCastException.
                setValue = (Integer) entry.getValue();
            } else {
                // Only the string case has a default: a null string is bound as "", while a null
                // number is bound as null.
                defValue = "";
                clazz = String.class;
                setValue = (String) entry.getValue();
            }
            // パラメータにキーと値をセットする（値がnullの場合はデフォルト値とする）
            updateQuery.addParameter(entry.getKey(), clazz, entry.getValue() == null ? defValue : setValue);
        }
        // Parameters were added in the iteration order of params.
        return updateQuery;
    }

}
