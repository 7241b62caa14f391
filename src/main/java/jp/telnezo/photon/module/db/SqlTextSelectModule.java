/*
 * Runs a select given as SQL text and returns its rows under "list", with "first" holding the
 * first row or null and "cnt" read from a "count" column. SqlSelectQueryFactory builds the query
 * from the search form's parameters, the dto and the text. The query runs inside a required
 * transaction, after which convertValues rewrites PostgreSQL jsonb values and arrays in each row
 * into Java maps and lists.
 */
package jp.telnezo.photon.module.db;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import jp.telnezo.photon.action.ActionDispatcher;
import jp.telnezo.photon.annotation.ModuleParam;
import jp.telnezo.photon.dao.DomaConfig;
import jp.telnezo.photon.doma.SqlSelectQueryFactory;
import jp.telnezo.photon.exception.PhotonModuleException;
import jp.telnezo.photon.model.SearchForm;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;
import jp.telnezo.photon.util.ArrayUtil;
import jp.telnezo.photon.util.JsonUtil;
import jp.telnezo.photon.util.LogUtil;

import org.apache.commons.collections.CollectionUtils;
import org.postgresql.jdbc4.Jdbc4Array;
import org.postgresql.util.PGobject;
import org.seasar.doma.MapKeyNamingType;
import org.seasar.doma.internal.jdbc.command.MapResultListHandler;
import org.seasar.doma.jdbc.command.SelectCommand;
import org.seasar.doma.jdbc.query.SqlSelectQuery;
import org.seasar.doma.jdbc.tx.TransactionManager;

/**
 * SQLをStringで受取り実行
 */
public class SqlTextSelectModule implements PhotonModule {

    @ModuleParam(required = true, domainObject = true)
    private SearchForm searchForm;
    
    @ModuleParam(required = true)
    private String sqlText;
    
    /**
     * ロガー
     */
    protected final LogUtil logger = new LogUtil(ActionDispatcher.class);
    
    @Override
    public ModuleResult execute(ModuleContext context) throws PhotonModuleException {
        SqlSelectQuery selectQuery
                = SqlSelectQueryFactory.newInstance().createSelectQuery(
                    getSearchForm().getParamMap(), context.getDto(), getSqlText());
        selectQuery.prepare();
        TransactionManager tm = DomaConfig.singleton().getTransactionManager();
        // required joins a running transaction or starts one; each row comes back as a map keyed
        // by the column names as returned.
        List<Map<String, Object>> resultList = tm.required(() -> {
            SelectCommand<List<Map<String, Object>>> command
                    = new SelectCommand<>(selectQuery, new MapResultListHandler(MapKeyNamingType.NONE));
            return command.execute();
        });
        // Conversion runs after the transactional call has returned, on the list it produced.
        convertValues(resultList);
        
        //結果を解析
        ModuleResult result = new ModuleResult();
        result.getReturnData().put("list", resultList) ;
        if (resultList.size() > 0) {
            result.getReturnData().put("first", resultList.get(0)); //一件目があれば設定
        } else {
            result.getReturnData().put("first", null);
        }
        // A first row {count: "7"} gives cnt 7; rows without a "count" column give 0, and a value
        // that is not an integer string makes parseInt throw.
        int cnt = 0;
        if (resultList != null && !resultList.isEmpty()) {
            if (resultList.get(0).get("count") != null) {
                cnt = Integer.parseInt(String.valueOf(resultList.get(0).get("count"))); //SQLの書き方でintに変換されるか怪しい
            }
        }
        // Logs cnt, or the row count when cnt is 0; only cnt is returned.
        logger.info(String.format("---->[count]:[%d]", cnt == 0 ? ((resultList != null) ? resultList.size() : 0) : cnt));
        result.getReturnData().put("cnt", cnt);
        return result;
    }

    /**
     * Rewrites rows in place, swapping values for converted ones under the same column. A value
     * whose class is exactly PGobject with type jsonb, in any case, becomes the Map from
     * JsonUtil.jsonToMap. A value whose class is exactly Jdbc4Array becomes a List of its
     * elements. Other PGobject types and subclasses are left as they are, and null or empty input
     * does nothing.
     */
    protected void convertValues(List<Map<String, Object>> src) {
        if (!CollectionUtils.isEmpty(src)) {
            PGobject pgVal = null;
            Jdbc4Array arVal = null;
            for (Map<String, Object> mp : src) {
                for (Map.Entry<String, Object> e : mp.entrySet()) {
                    // Null column values are skipped.
                    if (e.getValue() != null) {
                        if (PGobject.class.equals(e.getValue().getClass())) {
                            if ("jsonb".equals(((PGobject)e.getValue()).getType().toLowerCase())) {
                                pgVal = (PGobject)e.getValue();
                                mp.put(e.getKey(), JsonUtil.jsonToMap(pgVal.getValue()));
                            }
                        }
                        if (Jdbc4Array.class.equals(e.getValue().getClass())) {
                            arVal = (Jdbc4Array)e.getValue();
                            try {
                                // getArray is cast to Object[], which holds for arrays of
                                // reference types; an SQLException while reading the array is
                                // rethrown as IllegalStateException naming the column.
                                mp.put(e.getKey(), ArrayUtil.asList((Object[])arVal.getArray()));
                            } catch (SQLException e1) {
                                throw new IllegalStateException("配列の値を取得できません: " + e.getKey(), e1);
                            }
                        }
                    }
                }
            }
        }        
    }

    public SearchForm getSearchForm() {
        return searchForm;
    }
    public void setSearchForm(SearchForm searchForm) {
        this.searchForm = searchForm;
    }

    public String getSqlText() {
        return sqlText;
    }

    public void setSqlText(String sqlText) {
        this.sqlText = sqlText;
    }
}
