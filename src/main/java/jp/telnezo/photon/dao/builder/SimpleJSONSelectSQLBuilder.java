/*
 * Builds and runs a select over entity_data rows, filtered by tenant and edit table code with
 * optional extra conditions and ordering. build assembles the SQL and bind pieces. The two result
 * methods run them inside the transaction manager from DomaConfig, through a lazily created
 * JsonDataDao. They then parse each row's PGobject val text with JsonUtil into a map.
 */
package jp.telnezo.photon.dao.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.telnezo.photon.dao.DomaConfig;
import jp.telnezo.photon.dao.JsonDataDao;
import jp.telnezo.photon.dao.JsonDataDaoImpl;
import jp.telnezo.photon.util.JsonUtil;

import org.postgresql.util.PGobject;
import org.seasar.doma.jdbc.tx.TransactionManager;

/**
 * Doma簡易SQLビルダクラス
 *
 */
public class SimpleJSONSelectSQLBuilder implements SimpleSQLBuilder {

    /**
     * Created on first use by getJsonDao and reused by later calls on the same builder.
     */
    private JsonDataDao dao = null;

    /**
     * クエリの構築
     * @param where
     * @param order
     * @return
     */
    protected List<QueryPiece> build(String tenantId, String editTableCd, List<Map<String, Object>> where, List<Map<String, String>> order) {
        // Without an edit table code, no pieces are produced at all.
        if ( editTableCd == null ) {
            return new ArrayList<>();
        }
        List<QueryPiece> query = new ArrayList<>();
        // count(*) OVER() puts the total number of matching rows on every row; the result methods
        // here read only val.
        query.add(new SqlQueryPiece("select count(*) OVER() as count, val"));
        query.add(new SqlQueryPiece("from entity_data"));
        query.add(new SqlQueryPiece("where"));
        query.add(new SqlQueryPiece("tenant_id ="));
        query.add(new ParamQueryPiece(String.class, tenantId));
        query.add(new SqlQueryPiece("and"));
        query.add(new SqlQueryPiece("edit_table_cd ="));
        query.add(new ParamQueryPiece(String.class, editTableCd));
        // Each where entry supplies 'name' and 'class' for the column expression, an optional 'op'
        // (default '='), and a 'value' bound with that class. For example, name age, class
        // Integer, op '>' and value 20 add 'and <expr> > ?'.
        if ( where != null && where.size() > 0 ) {
            for ( Map<String, Object> q : where ) {
                query.add(new SqlQueryPiece("and"));
                query.add(new SqlQueryPiece(createJsonColName((String)q.get("name"), (Class)q.get("class"))));
                if ( q.containsKey("op") ) {
                    query.add(new SqlQueryPiece((String)q.get("op")));
                } else {
                    query.add(new SqlQueryPiece("="));
                }
                query.add(new ParamQueryPiece((Class)q.get("class"), q.get("value")));
            }
        }
        // Each order entry contributes its 'key' column expression followed by its 'dr' text.
        if ( order != null && order.size() > 0 ) {
            query.add(new SqlQueryPiece("order by"));
            for ( Map<String, String> o : order ) {
                query.add(new SqlQueryPiece(createJsonColName(o.get("key"), null)));
                query.add(new SqlQueryPiece(o.get("dr")));
            }
        }
        return query;
    }

    /**
     * 取得
     * @param tenantId
     * @param editTableCd
     * @param where
     * @param order 順序
     * @return 取得結果
     */
    public List<Map<String, Object>> getListResult(String tenantId, String editTableCd, List<Map<String, Object>> where, List<Map<String, String>> order) {

        List<QueryPiece> query = build(tenantId, editTableCd, where, order);
        TransactionManager tm = DomaConfig.singleton().getTransactionManager();
        JsonDataDao dao = getJsonDao();
        // required runs the select inside a transaction, joining one already in progress.
        List<Map<String, Object>> result = tm.required(() -> dao.selectList(query));

        List<Map<String, Object>> resultList = new ArrayList<>();
        Map<String, Object> jsonValue = null;
        for ( Map<String, Object> row : result ) {
            // val is read as a PostgreSQL object whose text is parsed as JSON into a map; rows
            // keep the order the database returned.
            jsonValue = (Map<String, Object>)JsonUtil.jsonToMap((String)((PGobject)row.get("val")).getValue());
            resultList.add(jsonValue);
        }
        return resultList;
    }

    public Map<String, Object> getFirstResult(String tenantId, String editTableCd, List<Map<String, Object>> where, List<Map<String, String>> order) {
        List<QueryPiece> query = build(tenantId, editTableCd, where, order);
        TransactionManager tm = DomaConfig.singleton().getTransactionManager();
        JsonDataDao dao = getJsonDao();
        Map<String, Object> result = tm.required(() -> dao.selectOne(query));

        Map<String, Object> jsonValue = null;
        // When no row matches, the method returns null rather than an empty map.
        if ( result != null ) {
            jsonValue = (Map<String, Object>)JsonUtil.jsonToMap((String)((PGobject)result.get("val")).getValue());
        }
        return jsonValue;
    }

    /**
     * JSONデータ取得Daoの生成
     * @return JSONデータ取得Dao
     */
    protected JsonDataDao getJsonDao() {
        // Lazy creation means a builder that never runs a query never creates a DAO.
        if ( dao == null ) {
            dao = new JsonDataDaoImpl();
        }
        return dao;
    }
}
