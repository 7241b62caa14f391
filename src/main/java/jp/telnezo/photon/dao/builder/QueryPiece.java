package jp.telnezo.photon.dao.builder;

/**
 * SQLクエリを構成する各要素が実装するインターフェース
 * SQLクエリ(sql+param)
 *
 */
public interface QueryPiece {
    /**
     * クエリの種別を取得
     * @return
     */
    public String getTypeName();

    /**
     * パラメータの種別を取得
     * @return
     */
    public Class getValueType();

    /**
     * 要素データを取得
     * @return
     */
    public Object getValue();
}
