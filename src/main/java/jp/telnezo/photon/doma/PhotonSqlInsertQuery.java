package jp.telnezo.photon.doma;

import org.seasar.doma.jdbc.query.DeleteQuery;
import org.seasar.doma.jdbc.query.SqlInsertQuery;

/**
 * 登録クエリ
 *
 */
public class PhotonSqlInsertQuery extends SqlInsertQuery implements DeleteQuery {
    /**
     * バージョンの更新を行う
     * sqlベースの定義ではバージョンのチェックや更新は行わない
     */
    public void incrementVersion() {

    }
}
