/*
 * Literal SQL text piece of a query. It reports kind 'sql' and no value type, and returns its text
 * as the value.
 */
package jp.telnezo.photon.dao.builder;

/**
 * SQLクエリ要素のSQLタイプ
 *
 */
public class SqlQueryPiece implements QueryPiece {

    private String sql;

    public SqlQueryPiece(String sql) {
        this.sql = sql;
    }

    @Override
    public String getTypeName() {
        return "sql";
    }

    @Override
    public Class getValueType() {
        return null;
    }

    @Override
    public Object getValue() {
        return sql;
    }
}
