/*
 * Runs one SQL file once for each entry of a parameter list and stores each run's rows under that
 * entry's "key" in the return data. For each entry, getSqlSelectQueryFromSqlFile reads and parses
 * the file. addParamsToSelectQuery then binds the shared commonParams and four fixed fields of the
 * entry, and execute runs the query inside a required transaction. Each stored value is a map
 * holding "list", "first" and "cnt". The dto field is set at the start of execute and read while
 * binding common parameters, so binding depends on execute having run first.
 */
package jp.telnezo.photon.module.db;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jp.telnezo.photon.annotation.DefaultParamSetting;
import jp.telnezo.photon.annotation.ModuleParam;
import jp.telnezo.photon.dao.DomaConfig;
import jp.telnezo.photon.dto.ActionDto;
import jp.telnezo.photon.exception.PhotonModuleException;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;
import jp.telnezo.photon.util.ParamUtil;

import org.apache.commons.collections.CollectionUtils;
import org.seasar.doma.FetchType;
import org.seasar.doma.MapKeyNamingType;
import org.seasar.doma.internal.jdbc.command.MapResultListHandler;
import org.seasar.doma.internal.jdbc.sql.SqlParser;
import org.seasar.doma.jdbc.SqlLogType;
import org.seasar.doma.jdbc.command.SelectCommand;
import org.seasar.doma.jdbc.query.SqlSelectQuery;
import org.seasar.doma.jdbc.tx.TransactionManager;

/**
 * SQLファイルの実行
 * 複数のSQL文の実行結果をhashで返却
 */
public class SqlFileSelectByListModule implements PhotonModule {

    /**
     * Joined in front of sqlFilePath by Paths.get to locate the SQL file.
     */
    @ModuleParam(required = false)
    @DefaultParamSetting(transferType = "dto", transferVal = "common.systemsetting.exSqlFileDir.note")
    private String sqlFileDirPath;

    @ModuleParam(required = true)
    private String sqlFilePath;

    /**
     * Bound into every query run; each value is first resolved against the dto by ParamUtil.
     */
    @ModuleParam(required = true, domainObject = true)
    private Map<String, Object> commonParams; //共通条件

    /**
     * One query run per element; each element's "key" names its entry in the return data, and four
     * more of its fields become query parameters.
     */
    @ModuleParam(required = true, domainObject = true)
    private List<Map<String, Object>> dataList; //クエリパラメータ

    /**
     * Set from the context at the start of execute and read by addParamsToSelectQuery, so the
     * module keeps per-call state between these methods.
     */
    private ActionDto dto;

    @Override
    public ModuleResult execute(ModuleContext context) throws PhotonModuleException {
        ModuleResult result = new ModuleResult();
        dto = context.getDto();
        //SQL文の実行
        if (!CollectionUtils.isEmpty(dataList)) {
            for (Map<String, Object> mp : dataList) {
                // The result is stored under this value, so when elements share a key only the
                // last one's result remains.
                String key = (String)mp.get("key");
                // The file is read and parsed again for every element, because each element needs
                // its own query object carrying its own parameters.
                SqlSelectQuery selectQuery = getSqlSelectQueryFromSqlFile();
                addParamsToSelectQuery(selectQuery, mp);
                selectQuery.prepare();
                TransactionManager tm = DomaConfig.singleton().getTransactionManager();
                // required joins a running transaction or starts one; rows become maps whose keys
                // keep the column names as returned (MapKeyNamingType.NONE).
                List<Map<String, Object>> resultList = tm.required(() -> {
                    SelectCommand<List<Map<String, Object>>> command
                            = new SelectCommand<>(selectQuery, new MapResultListHandler(MapKeyNamingType.NONE));
                    return command.execute();
                });
                //結果を解析
                Map<String, Object> retMap = new HashMap<>();
                retMap.put("list", resultList);
                if (!CollectionUtils.isEmpty(resultList)) {
                    retMap.put("first", resultList.get(0));
                } else {
                    retMap.put("first", null);
                }
                // cnt comes only from a "count" column of the first row, not from the row count: a
                // first row {count: 42} gives 42, while rows without that column give 0. A value
                // that is not an integer string makes parseInt throw NumberFormatException.
                int cnt = 0;
                if (!CollectionUtils.isEmpty(resultList)) {
                    if (resultList.get(0).get("count") != null) {
                        cnt = Integer.parseInt(String.valueOf(resultList.get(0).get("count"))); //SQLの書き方でintに変換されるか怪しい
                    }
                }
                retMap.put("cnt", cnt);
                result.getReturnData().put(key, retMap);
            }
        }
        return result;
    }

    /**
     * Resolves the file from the directory and file path and throws PhotonModuleException if it is
     * absent or unreadable. It joins the file's UTF-8 lines with "\n", parses them into a Doma SQL
     * node and wraps that in a lazily fetching select query with formatted SQL logging.
     */
    private SqlSelectQuery getSqlSelectQueryFromSqlFile() throws PhotonModuleException {
        //SQLファイルを読み込む
        Path path = Paths.get(sqlFileDirPath, sqlFilePath);
        if (!Files.exists(path)) {
            throw new PhotonModuleException("SQLファイルが存在しません:" + path.toString(), null);
        }
        SqlParser parser;
        try {
            parser =  new SqlParser(Files.readAllLines(path, Charset.forName("UTF-8"))
                    .stream().collect(Collectors.joining("\n")));
        } catch (IOException e) {
            throw new PhotonModuleException("SQLの解析に失敗しました:" + path.toString(), e);
        }
        SqlSelectQuery selectQuery = new SqlSelectQuery();
        selectQuery.setConfig(DomaConfig.singleton());
        selectQuery.setCallerClassName(getClass().getName());
        selectQuery.setCallerMethodName("execute");
        selectQuery.setFetchType(FetchType.LAZY);
        selectQuery.setSqlLogType(SqlLogType.FORMATTED);
        selectQuery.setSqlNode(parser.parse());
        return selectQuery;
    }

    /**
     * Binds parameters by name: the common parameters first, then the per-element fields.
     */
    private void addParamsToSelectQuery(SqlSelectQuery query, Map<String, Object> data) {
        // 全体共通情報の設定
        if (commonParams != null) {
            for (Map.Entry<String, Object> e : commonParams.entrySet()) {
                // The resolved value's runtime class becomes the bind type, so each resolved
                // common value must be non-null here.
                Object value = ParamUtil.getParamObjectValueByType(e.getValue(), dto);
                query.addParameter(e.getKey(), value.getClass(), value);
            }
        }
        // SQLパラメータの設定
        String valueSelectQuery = (String)data.get("value_select_query");
        String captionSelectQuery = (String)data.get("caption_select_query");
        String tableName = (String)data.get("table_name");
        String orderQuery = (String)data.get("order_query");
        query.addParameter(ParamUtil.snakeToCamel("value_select_query"), String.class, valueSelectQuery);
        query.addParameter(ParamUtil.snakeToCamel("caption_select_query"), String.class, captionSelectQuery);
        query.addParameter(ParamUtil.snakeToCamel("table_name"), String.class, tableName);
        query.addParameter(ParamUtil.snakeToCamel("order_query"), String.class, orderQuery);
    }

    public String getSqlFileDirPath() {
        return sqlFileDirPath;
    }

    public void setSqlFileDirPath(String sqlFileDirPath) {
        this.sqlFileDirPath = sqlFileDirPath;
    }

    public String getSqlFilePath() {
        return sqlFilePath;
    }

    public void setSqlFilePath(String sqlFilePath) {
        this.sqlFilePath = sqlFilePath;
    }

    public Map<String, Object> getCommonParams() {
        return commonParams;
    }

    public void setCommonParams(Map<String, Object> commonParams) {
        this.commonParams = commonParams;
    }

    public List<Map<String, Object>> getDataList() {
        return dataList;
    }

    public void setDataList(List<Map<String, Object>> dataList) {
        this.dataList = dataList;
    }
}
