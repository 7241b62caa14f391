/*
 * Base helpers for building Doma SQL from files. readSqlFile loads a UTF-8 file from a directory
 * and relative path, and createSqlParser wraps SQL text in Doma's SqlParser. The two parameter
 * methods read a definition map, keyed by parameter name with entries such as 'type', 'val' and
 * 'data_type'. One produces the bound values and the other the type descriptors. DataTypes names
 * the accepted data_type strings.
 */
package jp.telnezo.photon.doma;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import jp.telnezo.photon.dto.ActionDto;
import jp.telnezo.photon.exception.PhotonModuleException;
import jp.telnezo.photon.util.ParamUtil;

import org.apache.commons.lang3.StringUtils;
import org.seasar.doma.internal.jdbc.sql.SqlParser;

/**
 * SQLクエリファクトリー抽象クラス
 *
 */
public abstract class AbstractSqlQueryFactory {

    /**
     * Accepted data_type values; createSqlParamTypes treats an empty or missing one as TEXT.
     */
    public final static class DataTypes {
        /** 文字 */
        public static final String TEXT = "text";

        /** 数値 */
        public static final String NUMBER = "number";

        /** 文字リスト */
        public static final String TEXT_LIST = "text_list";

        /** オブジェクトリスト */
        public static final String OBJECT_LIST = "object_list";

        /** 文字マップ */
        public static final String TEXT_MAP = "text_map";

        /** オブジェクトマップ */
        public static final String OBJECT_MAP = "object_map";
    }

    /**
     * SQLパーサーを作成する
     * @return  SQLパーサー
     */
    protected SqlParser createSqlParser(String sqlFileDir, String sqlFilePath) throws PhotonModuleException {
        // Read failures surface as PhotonModuleException before any parsing happens.
        String sql = readSqlFile(sqlFileDir, sqlFilePath);
        return new SqlParser(sql);
    }

    /**
     * SQLパーサーを作成する
     * @param sql SQL
     * @return SQLパーサー
     */
    protected SqlParser createSqlParser(String sql) {
        return new SqlParser(sql);
    }

    /**
     * SQLファイルを読み込む
     * @return SQL
     */
    public String readSqlFile(String sqlFileDir, String sqlFilePath) throws PhotonModuleException {
        // Both path parts are required; if either is null the method fails without touching the
        // file system.
        if ( sqlFileDir == null || sqlFilePath == null ) {
            throw new PhotonModuleException("SQLファイルが指定されていません", null);
        } else {
            // The relative path is resolved under the directory, so 'sql' and 'user/find.sql' give
            // sql/user/find.sql.
            Path path = Paths.get(sqlFileDir, sqlFilePath);
            if ( ! Files.exists(path) ) {
                throw new PhotonModuleException("SQLファイルが存在しません:" + path.toString(), null);
            } else {
                try {
                    // readAllLines drops line terminators. Joining with '\n' therefore normalizes
                    // line endings and drops any final newline.
                    return Files.readAllLines(path, Charset.forName("UTF-8"))
                            .stream()
                            .collect(Collectors.joining("\n"));
                } catch (IOException e) {
                    throw new PhotonModuleException("SQLの読込に失敗しました:" + path.toString(), e);
                }
            }
        }
    }

    /**
     * パラメータを変換する
     * @param srcParams
     * @return
     */
    protected Map<String, Object> createSqlParams(Map<String, Object> srcParams, ActionDto dto) {
        // LinkedHashMap keeps the definitions in their original order.
        Map<String, Object> params = new LinkedHashMap<>();
        for ( Map.Entry<String, Object> param : srcParams.entrySet() ) {
            // Each entry value must be a map; a missing 'type' becomes the text 'null'.
            String type = String.valueOf(((Map<String, Object>)param.getValue()).get("type"));
            // ParamUtil resolves 'val' according to 'type', with the DTO available for lookups.
            params.put(param.getKey(), ParamUtil.getParamValueByType(type, ((Map<String, Object>)param.getValue()).get("val"), dto));
        }

        return params;
    }

    /**
     * パラメータの型情報を変換する
     * @param srcParams
     * @return
     */
    protected Map<String, Object> createSqlParamTypes(Map<String, Object> srcParams) {
        Map<String, Object> paramTypes = new LinkedHashMap<>();

        String type = null;
        String dataType = null;
        Map<String, String> typeDataTypeMap = null;
        for ( Map.Entry<String, Object> param : srcParams.entrySet() ) {
            type = String.valueOf(((Map<String, Object>)param.getValue()).get("type"));
            // getOrDefault covers only an absent key; an explicit null is caught by the isEmpty
            // check that follows.
            dataType = (String)((Map<String, Object>)param.getValue()).getOrDefault("data_type", "");
            if ( StringUtils.isEmpty(dataType) ) {
                dataType = DataTypes.TEXT;
            }
            // A new map is made per parameter. For example, type dto with val id yields type dto
            // and data_type text.
            typeDataTypeMap = new HashMap<>();
            typeDataTypeMap.put("type", type);
            typeDataTypeMap.put("data_type", dataType);
            paramTypes.put(param.getKey(), typeDataTypeMap);
        }

        return paramTypes;
    }
}
