/*
 * Runs one insert, update or delete taken from an SQL file and returns the affected row count.
 * Each paramMap entry is resolved through ParamUtil against the context DTO. The file is then
 * parsed, and the Doma query class is chosen from queryType without regard to case. Every resolved
 * value is bound under its own runtime class, and the matching command runs inside tm.required.
 * The count goes into the return data as "sql-result", and the result code is "success".
 */
package jp.telnezo.photon.module.db;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import jp.telnezo.photon.annotation.ModuleParam;
import jp.telnezo.photon.dao.DomaConfig;
import jp.telnezo.photon.exception.PhotonModuleException;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;
import jp.telnezo.photon.util.ParamUtil;

import org.seasar.doma.internal.jdbc.sql.SqlParser;
import org.seasar.doma.jdbc.SqlLogType;
import org.seasar.doma.jdbc.command.DeleteCommand;
import org.seasar.doma.jdbc.command.InsertCommand;
import org.seasar.doma.jdbc.command.UpdateCommand;
import org.seasar.doma.jdbc.query.DeleteQuery;
import org.seasar.doma.jdbc.query.InsertQuery;
import org.seasar.doma.jdbc.query.SqlDeleteQuery;
import org.seasar.doma.jdbc.query.SqlInsertQuery;
import org.seasar.doma.jdbc.query.SqlModifyQuery;
import org.seasar.doma.jdbc.query.SqlUpdateQuery;
import org.seasar.doma.jdbc.query.UpdateQuery;
import org.seasar.doma.jdbc.tx.TransactionManager;

public class SqlFileModifyModule implements PhotonModule {


    /**
     * Each value must be a Map with "type" and "val"; the resolved value is bound under the
     * entry's key.
     */
    @ModuleParam(required = true)
    private Map<String, Object> paramMap;
    @ModuleParam(required = true)
    private String sqlFileDirPath;
    @ModuleParam(required = true)
    private String sqlFilePath;
    /**
     * Compared case-insensitively with "insert", "update" and "delete"; any other value makes
     * execute throw before the query is built.
     */
    @ModuleParam(required = true)
    private String queryType;

    public String getQueryType() {
        return queryType;
    }

    public void setQueryType(String queryType) {
        this.queryType = queryType;
    }

    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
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

    @Override
    public ModuleResult execute(ModuleContext context) throws PhotonModuleException {
        final ModuleResult result = new ModuleResult();

        // Keeps paramMap's iteration order for the binding loop below.
        final Map<String, Object> params = new LinkedHashMap<>();
        for (Map.Entry<String, Object> param : paramMap.entrySet()) {
            params.put(param.getKey(), ParamUtil.getParamValueByType(String.valueOf(((Map) param.getValue()).get("type"))
                    , ((Map) param.getValue()).get("val"), context.getDto()));
        }

        // SQLファイルの構文解析を行う
        final Path path = Paths.get(this.getSqlFileDirPath(), this.getSqlFilePath());

        // A missing file stops execution before anything is parsed or run.
        if (!Files.exists(path)) {
            throw new PhotonModuleException("SQLファイルが存在しません", null);
        }
        SqlParser parser;
        try {
            // Read as UTF-8 and rejoined with "\n" before parsing.
            parser = new SqlParser(
                    Files.readAllLines(path, Charset.forName("UTF-8"))
                            .stream().collect(Collectors.joining("\n"))
            );
        } catch (IOException e) {
            throw new PhotonModuleException("SQLの解析に失敗しました", e);
        }

        // SQLを実行する
        SqlModifyQuery modifyQuery = null;
        if ("insert".equalsIgnoreCase(queryType)) {
            modifyQuery = new SqlInsertQuery();
        } else if ("update".equalsIgnoreCase(queryType)) {
            modifyQuery = new SqlUpdateQuery();
        } else if ("delete".equalsIgnoreCase(queryType)) {
            modifyQuery = new SqlDeleteQuery();
        } else {
            throw new PhotonModuleException("Query type is invalid.", null);
        }

        modifyQuery.setConfig(DomaConfig.singleton());
        modifyQuery.setCallerClassName(getClass().getName());
        modifyQuery.setCallerMethodName("execute");
        modifyQuery.setSqlLogType(SqlLogType.FORMATTED);
        modifyQuery.setSqlNode(parser.parse());

        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // A null value is bound with String as its class; others use their runtime class, so
            // an Integer 5 binds as Integer.
            modifyQuery.addParameter(entry.getKey(), entry.getValue() == null ? String.class : entry.getValue().getClass(),
                    entry.getValue());
        }
        modifyQuery.prepare();

        final TransactionManager tm = DomaConfig.singleton().getTransactionManager();
        // Only a starting value; each of the three branches below overwrites it.
        int sqlResult = -1;
        // The same comparisons that chose the query class choose the command here, so each cast
        // matches the query object. The final else handles delete because other types were already
        // rejected.
        if ("insert".equalsIgnoreCase(queryType)) {
            final InsertQuery query = (InsertQuery) modifyQuery;
            sqlResult = tm.required(() -> {
                InsertCommand command = new InsertCommand(query);
                return command.execute();
            });
        } else if ("update".equalsIgnoreCase(queryType)) {
            final UpdateQuery query = (UpdateQuery) modifyQuery;
            sqlResult = tm.required(() -> {
                UpdateCommand command = new UpdateCommand(query);
                return command.execute();
            });
        } else {
            final DeleteQuery query = (DeleteQuery) modifyQuery;
            sqlResult = tm.required(() -> {
                DeleteCommand command = new DeleteCommand(query);
                return command.execute();
            });
        }
        // Holds the number of rows the command reports as affected.
        result.getReturnData().put("sql-result", sqlResult);
        result.setResultCode("success");

        return result;
    }

}
