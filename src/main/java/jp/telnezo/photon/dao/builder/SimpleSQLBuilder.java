package jp.telnezo.photon.dao.builder;

/**
 * Doma簡易SQLビルダインターフェース
 *
 */
public interface SimpleSQLBuilder {

    /**
     * JSONカラム(val)の要素を参照するSQL式を生成
     * @param name 要素名
     * @param clazz 値の型(nullの場合は文字列)
     * @return val->>'name' (数値型の場合はnumericにキャスト)
     */
    default String createJsonColName(String name, Class<?> clazz) {
        String colName = "val->>'" + name + "'";
        if ( clazz != null && Number.class.isAssignableFrom(clazz) ) {
            return "(" + colName + ")::numeric";
        }
        return colName;
    }
}
