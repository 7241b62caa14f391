/*
 * Bind-parameter piece of a query. It keeps the Java type to bind as and the value, and reports
 * the kind name 'prm', unlike 'sql' for SqlQueryPiece.
 */
package jp.telnezo.photon.dao.builder;

/**
 * SQLクエリ要素のパラメータタイプ
 *
 */
public class ParamQueryPiece implements QueryPiece {

    private Class valueType;
    private Object value;

    public ParamQueryPiece(Class valueType, Object value) {
        this.valueType = valueType;
        this.value = value;
    }

    @Override
    public String getTypeName() {
        return "prm";
    }

    @Override
    public Class getValueType() {
        return valueType;
    }

    @Override
    public Object getValue() {
        return value;
    }


}
