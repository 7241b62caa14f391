package jp.telnezo.photon.doma;

import org.seasar.doma.jdbc.query.InsertQuery;
import org.seasar.doma.jdbc.query.SqlInsertQuery;

/**
 * 登録クエリ
 *
 */
public class PhotonSqlInsertQuery extends SqlInsertQuery implements InsertQuery {
    /**
     * バージョンの更新を行う
     * sqlベースの定義ではバージョンのチェックや更新は行わない
     */
    public void incrementVersion() {

    }
}
