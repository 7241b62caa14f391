/*
 * Runs several SQL files as selects in one call and files each result under the "key" given in its
 * sqlFiles entry. For file i, parameters come from searchForms' "common_params" and then from
 * element i of "individual_params", which overrides common entries with the same name. Variables
 * the SQL references but no parameter supplies are bound as null. Rows are post-processed by
 * convertValues, which turns PostgreSQL jsonb and array values into Java maps and lists. Each
 * file's output is packed as "list", "first" and "cnt".
 */
package jp.telnezo.photon.module.db;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jp.telnezo.photon.annotation.DefaultParamSetting;
import jp.telnezo.photon.annotation.ModuleParam;
import jp.telnezo.photon.dao.DomaConfig;
import jp.telnezo.photon.doma.SqlSelectQueryFactory;
import jp.telnezo.photon.dto.ActionDto;
import jp.telnezo.photon.exception.PhotonModuleException;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;
import jp.telnezo.photon.util.ArrayUtil;
import jp.telnezo.photon.util.JsonUtil;
import jp.telnezo.photon.util.ParamUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.map.HashedMap;
import org.apache.commons.lang3.StringUtils;
import org.postgresql.jdbc4.Jdbc4Array;
import org.postgresql.util.PGobject;
import org.seasar.doma.FetchType;
import org.seasar.doma.MapKeyNamingType;
import org.seasar.doma.internal.jdbc.command.MapResultListHandler;
import org.seasar.doma.internal.jdbc.sql.SqlParser;
import org.seasar.doma.jdbc.SqlLogType;
import org.seasar.doma.jdbc.SqlNode;
import org.seasar.doma.jdbc.command.SelectCommand;
import org.seasar.doma.jdbc.query.SqlSelectQuery;
import org.seasar.doma.jdbc.tx.TransactionManager;

public class SqlFileBulkSelectModule implements PhotonModule {

    /**
     * Base directory joined with each entry's "file". execute reads the field directly, not
     * through getSqlFileDirPath.
     */
    @ModuleParam(required = false)
    @DefaultParamSetting(transferType = "dto", transferVal = "common.systemsetting.exSqlFileDir.note")
    private String sqlFileDirPath;
    /**
     * Each entry gives "key" (the return-data slot) and "file" (the path under sqlFileDirPath).
     * Position matters because index i also picks the matching element of individual_params.
     */
    @ModuleParam(required = true)
    private List<Map<String, Object>> sqlFiles;
    /**
     * Holds "common_params", a map applied to every file, and "individual_params", a list with one
     * map per sqlFiles entry.
     */
    @ModuleParam(required = true, domainObject = true)
    private Map<String, Object> searchForms;

    /**
     * Names the "data_type" values the binding code recognizes; "number" binds as Integer, and
     * anything else is treated as text.
     */
    public static final class DataTypes {
        public static final String TEXT = "text";
        public static final String NUMBER = "number";
    }

    public ModuleResult execute(ModuleContext context) throws PhotonModuleException {
        final ModuleResult result = new ModuleResult();

        // Read once and passed to generateParams for every file, which iterates it, so it must be
        // present.
        final Map<String, Object> common_params = (Map<String, Object>) searchForms.get("common_params");

        for (int i = 0; i < sqlFiles.size(); i++) {
            final String key = (String) sqlFiles.get(i).get("key");
            final String sqlFilePath = (String) sqlFiles.get(i).get("file");
            // A null or empty list leaves srcParams empty. Otherwise the list needs an element at
            // index i, or get throws IndexOutOfBoundsException.
            final List<Map<String, Object>> individual_params
                    = (List<Map<String, Object>>) searchForms.get("individual_params");
            Map<String, Object> srcParams = new HashMap<>();
            if (!CollectionUtils.isEmpty(individual_params)) {
                srcParams = individual_params.get(i);
            }
            // Insertion order is kept, so common parameters come first and overridden names keep
            // their first position.
            final Map<String, Object> params = new LinkedHashMap<>();
            final Map<String, Object> paramTypes = new LinkedHashMap<>();
            // Order matters: the second call overwrites both the value and the type entry for
            // names present in both sources.
            generateParams(common_params, params, paramTypes, context.getDto());
            generateParams(srcParams, params, paramTypes, context.getDto());

            // SQLファイルの構文解析を行う
            final Path path = Paths.get(sqlFileDirPath, sqlFilePath);

            // A missing file aborts the whole call, so results already gathered for earlier files
            // are not returned.
            if (!Files.exists(path)) {
                throw new PhotonModuleException("SQLファイルが存在しません:" + path.toString(), null);
            }
            SqlParser parser;
            try {
                // Read as UTF-8 and rejoined with "\n", so the parser sees uniform line endings.
                parser = new SqlParser(
                        Files.readAllLines(path, Charset.forName("UTF-8"))
                                .stream().collect(Collectors.joining("\n"))
                );
            } catch (IOException e) {
                throw new PhotonModuleException("SQLの解析に失敗しました:" + path.toString(), e);
            }

            // SQLを実行する
            final SqlSelectQuery selectQuery = new SqlSelectQuery();
            selectQuery.setConfig(DomaConfig.singleton());
            selectQuery.setCallerClassName(getClass().getName());
            selectQuery.setCallerMethodName("execute");
            selectQuery.setFetchType(FetchType.LAZY);
            selectQuery.setSqlLogType(SqlLogType.FORMATTED);
            final SqlNode sn = parser.parse();
            selectQuery.setSqlNode(sn);

            // SQLファイル中のローカル変数取得
            SqlSelectQueryFactory sqf = SqlSelectQueryFactory.newInstance();
            List<String> paramFromSqlFile = new ArrayList<>();
            // Collects the variable names found in the parsed SQL node into paramFromSqlFile.
            sqf.getVariableName(sn, paramFromSqlFile);

            for (String p : paramFromSqlFile) {
                // Unsupplied names get a null value plus empty "type" and "data_type". Without
                // this, the lookup in the loop below would return null and typeDataTypeMap.get
                // would throw.
                if (!params.containsKey(p)) {
                    params.put(p, null);
                    paramTypes.put(p, new HashedMap() {{
                        put("type", "");
                        put("data_type", "");
                    }});
                }
            }

            // Chooses a bind class and value for each parameter from its "type" and "data_type".
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                Map<String, String> typeDataTypeMap = (Map<String, String>) paramTypes.get(entry.getKey());
                String type = typeDataTypeMap.get("type");
                String dataType = typeDataTypeMap.get("data_type");
                Class clazz = null;
                Object defValue = null;
                Object setValue = null;

                // Multi-valued parameters must hold String[]; with data type "number", {"1","2"}
                // becomes [1, 2], and otherwise the strings are copied into a list as they are.
                if ("param_multi".equals(type)) {
                    clazz = List.class;
                    String[] strArr = (String[]) entry.getValue();
                    if ("number".equals(dataType)) {
                        List<Integer> list = new ArrayList<>();
                        for (String item : strArr) {
                            list.add(Integer.parseInt(item));
                        }
                        setValue = list;
                    } else {
                        List<String> list = new ArrayList<>();
                        for (String item : strArr) {
                            list.add(item);
                        }
                        setValue = list;
                    }

                } else if ("number".equals(dataType)) {
                    clazz = Integer.class;
                    defValue = null;
                    setValue = entry.getValue() == null || "".equals(entry.getValue()) ? null : Integer.parseInt(String.valueOf(entry.getValue()));
                } else {
                    // Text parameters with a null value bind as String with "", while non-null
                    // values keep their own runtime class.
                    defValue = "";
                    if (entry.getValue() == null) {
                        clazz = String.class;
                    } else {
                        clazz = entry.getValue().getClass();
                        setValue = entry.getValue();
                    }
                }
                // A null value binds defValue (null for number and multi, "" for text); any other
                // value binds setValue.
                selectQuery.addParameter(entry.getKey(), clazz, entry.getValue() == null ? defValue : setValue);
            }
            selectQuery.prepare();

            final TransactionManager tm = DomaConfig.singleton().getTransactionManager();
            // The select runs through tm.required, and its rows come back as maps whose keys keep
            // the column names unchanged.
            List<Map<String, Object>> resultList = tm.required(() -> {
                SelectCommand<List<Map<String, Object>>> command =
                        new SelectCommand<>(selectQuery, new MapResultListHandler(MapKeyNamingType.NONE));
                return command.execute();
            });

            // Rewrites values in the row maps in place before they are packaged.
            convertValues(resultList);
            Map<String, Object> retMap = new HashMap<>();
            retMap.put("list", resultList);

            // "first" is null when the query returned no rows.
            if (!CollectionUtils.isEmpty(resultList)) {
                retMap.put("first", resultList.get(0));
            } else {
                retMap.put("first", null);
            }

            int cnt = 0;
            // Reads a column named "count" from the first row, for example 15 gives 15; it stays 0
            // with no rows or no such column. A value beyond int range makes parseInt throw.
            if (!CollectionUtils.isEmpty(resultList) && resultList.get(0).get("count") != null) {
                cnt = Integer.parseInt(String.valueOf(resultList.get(0).get("count")));
            }
            retMap.put("cnt", cnt);

            // A later entry with the same key replaces an earlier one.
            result.getReturnData().put(key, retMap);
        }

        return result;
    }

    /**
     * Class checks use exact equality, not instanceof. A jsonb value becomes a Map if it holds an
     * object, a List if it holds an array, and otherwise stays a PGobject. A Jdbc4Array becomes a
     * List, or an empty list if reading it throws SQLException.
     */
    private void convertValues(List<Map<String, Object>> src) {
        if (!CollectionUtils.isEmpty(src)) {
            PGobject pgVal = null;
            Jdbc4Array arVal = null;
            for (Map<String, Object> mp : src) {
                for (Map.Entry<String, Object> e : mp.entrySet()) {
                    if (e.getValue() != null) {
                        if (PGobject.class.equals(e.getValue().getClass())
                                && "jsonb".equals(((PGobject) e.getValue()).getType().toLowerCase())) {
                            pgVal = (PGobject) e.getValue();
                            if (JsonUtil.isAbleToConverToMap(pgVal.getValue())) {
                                mp.put(e.getKey(), JsonUtil.jsonToMap(pgVal.getValue()));
                            } else if (JsonUtil.isAbleToConverToList(pgVal.getValue()))  {
                                mp.put(e.getKey(), JsonUtil.jsonToList(pgVal.getValue()));
                            }
                        }
                        if(Jdbc4Array.class.equals(e.getValue().getClass())) {
                            arVal = (Jdbc4Array)e.getValue();
                            try {
                                mp.put(e.getKey(), ArrayUtil.asList((Object[]) arVal.getArray()));
                            } catch (SQLException e1) {
                                mp.put(e.getKey(), new ArrayList());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each source value must be a Map with "type", "val" and an optional String "data_type". A
     * missing or empty data type becomes "text", and "val" is resolved through ParamUtil against
     * the DTO. Values go into params and their type pair into paramTypes under the same key.
     */
    private void generateParams(Map<String, Object> src,
                                Map<String, Object> params,
                                Map<String, Object> paramTypes,
                                ActionDto dto) {
        for (Map.Entry<String, Object> param : src.entrySet()) {
            String key = param.getKey();
            Map mp = (Map) param.getValue();
            String type = String.valueOf(mp.get("type"));
            String dataType = (String) mp.getOrDefault("data_type", "");
            if (StringUtils.isEmpty(dataType)) {
                dataType = "text";
            }
            params.put(key, ParamUtil.getParamValueByType(type, mp.get("val"), dto));

            Map<String, String> typeDataTypeMap = new HashMap<>();
            typeDataTypeMap.put("type", type);
            typeDataTypeMap.put("data_type", dataType);
            paramTypes.put(key, typeDataTypeMap);
        }
    }

    /**
     * Stores "" in place of null, so later calls also return the empty string.
     */
    public String getSqlFileDirPath() {
        if (sqlFileDirPath == null) {
            sqlFileDirPath = "";
        }
        return sqlFileDirPath;
    }

    public void setSqlFileDirPath(String sqlFileDirPath) {
        this.sqlFileDirPath = sqlFileDirPath;
    }

    public List<Map<String, Object>> getSqlFiles() {
        return sqlFiles;
    }

    public void setSqlFiles(List<Map<String, Object>> sqlFiles) {
        this.sqlFiles = sqlFiles;
    }

    public Map<String, Object> getSearchForms() {
        return searchForms;
    }

    public void setSearchForms(Map<String, Object> searchForms) {
        this.searchForms = searchForms;
    }
}
