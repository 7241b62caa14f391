/*
 * Runs one SQL file as a select and returns its rows under "list", with "first" holding the first
 * row or null and "cnt" read from a "count" column. SqlSelectQueryFactory builds the query from
 * the search form's parameters, the dto and the file path. The query runs either in a new
 * transaction or directly, depending on requireNewTransaction, and row values pass through
 * SQLUtil.convertDbValues. When mergeValue is "1", the rows can take in fields from a list already
 * held in the dto under the action module's return_prefix. The getters for the directory and the
 * transaction flag turn null into an empty string, which the checks in execute rely on.
 */
package jp.telnezo.photon.module.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.telnezo.photon.annotation.ModuleParam;
import jp.telnezo.photon.dao.DomaConfig;
import jp.telnezo.photon.doma.SqlSelectQueryFactory;
import jp.telnezo.photon.exception.PhotonModuleException;
import jp.telnezo.photon.model.SearchForm;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;
import jp.telnezo.photon.util.LogUtil;
import jp.telnezo.photon.util.SQLUtil;

import org.seasar.doma.MapKeyNamingType;
import org.seasar.doma.internal.jdbc.command.MapResultListHandler;
import org.seasar.doma.jdbc.command.SelectCommand;
import org.seasar.doma.jdbc.query.SqlSelectQuery;
import org.seasar.doma.jdbc.tx.TransactionManager;

/**
 * SQLファイルの実行
 */
public class SqlFileSelectModule implements PhotonModule {

    @ModuleParam(required = true, domainObject = true)
    private SearchForm searchForm;

    @ModuleParam(required = true)
    private String sqlFileDirPath;

    @ModuleParam(required = true)
    private String sqlFilePath;
    
    @ModuleParam(required = false)
    private String requireNewTransaction;

    @ModuleParam(required = false)
    private String mergeValue;
    
    /**
     * ロガー
     */
    protected final LogUtil logger = new LogUtil(SqlFileSelectModule.class);

    @Override
    public ModuleResult execute(ModuleContext context) throws PhotonModuleException {
        ModuleResult result = new ModuleResult();
        // getSqlFileDirPath never returns null, so only a missing file path reaches this branch;
        // it returns the same shape as a query that found no rows.
        if (getSqlFileDirPath() == null || getSqlFilePath() == null) {
            logger.error("SQLファイルパスが指定されていません");
            result.getReturnData().put("cnt", 0);
            result.getReturnData().put("list", new ArrayList<Map<String, Object>>());
            result.getReturnData().put("first", null);
            return result;
        }
        SqlSelectQuery selectQuery
                = SqlSelectQueryFactory.newInstance().createSelectQueryFromFile(
                    getSearchForm().getParamMap(), context.getDto(), getSqlFileDirPath(), getSqlFilePath());
        selectQuery.prepare();
        List<Map<String, Object>> resultList = null;
        // Only the exact string "1" runs the command through requiresNew, which starts a fresh
        // transaction. Because the getter turns null into "", a missing flag takes the direct path
        // instead of throwing.
        if (getRequireNewTransaction().equals("1")) {
            TransactionManager tm = DomaConfig.singleton().getTransactionManager();
            resultList = tm.requiresNew(() -> {
                SelectCommand<List<Map<String, Object>>> command
                        = new SelectCommand<>(selectQuery, new MapResultListHandler(MapKeyNamingType.NONE));
                List<Map<String, Object>> list = command.execute();
                SQLUtil.convertDbValues(list); // 配列は接続が開いている間に変換する
                return list;
            });
        } else {
            // On this path the command runs without any transaction call from this module.
            SelectCommand<List<Map<String, Object>>> command
                    = new SelectCommand<>(selectQuery, new MapResultListHandler(MapKeyNamingType.NONE));
            resultList = command.execute();
        }

        // Runs on both paths, so rows from the new-transaction path pass through the conversion a
        // second time.
        SQLUtil.convertDbValues(resultList);

        //モジュール結果テーブル値を指定
        if ("1".equals(getMergeValue())) {
            // The action module's return_prefix names the dto entry that holds an earlier result
            // map.
            String return_key = (String)context.getActionModule().get("return_prefix") ;
            Object dtoVal = context.getDto().get(return_key);
            if (dtoVal instanceof Map) {
                Map<?, ?> base = (Map<?, ?>)dtoVal;
                // Merging happens only when that entry is a non-empty map whose "list" has exactly
                // as many rows as this result; otherwise the queried rows are left as they are.
                if (!base.isEmpty()) {
                    List<Map<String, Object>> blist = (List<Map<String, Object>>)base.get("list");
                    if (blist.size() == resultList.size()) {
                        for (int i = 0; i < blist.size(); i += 1) {
                            Map<String, Object> map = resultList.get(i);
                            // Row i of the earlier list is copied into row i of this result, so on
                            // a shared column the earlier value wins: {id:1,name:"a"} merged with
                            // earlier {name:"b"} gives {id:1,name:"b"}.
                            blist.get(i).forEach((key, val) -> {
                                map.put(key, val);
                            });
                            resultList.set(i, map);
                        }
                    }
                }
            }
        }

        result.getReturnData().put("list", resultList) ;
        if (resultList.size() > 0) {
            result.getReturnData().put("first", resultList.get(0)); //一件目があれば設定
        } else {
            result.getReturnData().put("first", null);
        }

        // cnt is read from a "count" column of the first row; a first row without that column
        // leaves it at 0 even when rows exist.
        int cnt = 0;
        if (resultList != null && !resultList.isEmpty()) {
            if (resultList.get(0).get("count") != null) {
                cnt = Integer.parseInt(String.valueOf(resultList.get(0).get("count"))); //SQLの書き方でintに変換されるか怪しい
            }
        }
        // The log shows cnt, or the row count when cnt is 0, but the returned cnt stays 0 in that
        // case.
        logger.info(String.format("---->[count]:[%d]", cnt == 0 ? (resultList != null) ? resultList.size() : 0 : cnt));
        result.getReturnData().put("cnt", cnt);
        return result;
    }

    public SearchForm getSearchForm() {
        return searchForm;
    }
    public void setSearchForm(SearchForm searchForm) {
        this.searchForm = searchForm;
    }
    /**
     * Stores and returns "" in place of null, so callers never see null from this getter.
     */
    public String getSqlFileDirPath() {
        if (this.sqlFileDirPath == null) {
            this.sqlFileDirPath = "";
        }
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

    public String getRequireNewTransaction() {
        if (requireNewTransaction == null) {
            requireNewTransaction = "";
        }
        return requireNewTransaction;
    }

    public void setRequireNewTransaction(String requireNewTransaction) {
        this.requireNewTransaction = requireNewTransaction;
    }

    public String getMergeValue() {
        return mergeValue;
    }

    public void setMergeValue(String mergeValue) {
        this.mergeValue = mergeValue;
    }

}
