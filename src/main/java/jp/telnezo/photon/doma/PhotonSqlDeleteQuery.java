package jp.telnezo.photon.doma;

import org.seasar.doma.jdbc.query.DeleteQuery;
import org.seasar.doma.jdbc.query.SqlDeleteQuery;

/**
 * 削除クエリクラス
 *
 */
public class PhotonSqlDeleteQuery extends SqlDeleteQuery implements DeleteQuery {

    /**
     * バージョンの更新を行う
     * sqlベースの定義ではバージョンのチェックや更新は行わない
     */
    public void incrementVersion() {

    }
}
