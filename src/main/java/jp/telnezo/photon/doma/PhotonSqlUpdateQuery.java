/*
 * An update query built from SQL rather than an entity. Its kind is UPDATE, and incrementVersion
 * does nothing, so no version column is checked or advanced.
 */
package jp.telnezo.photon.doma;

import org.seasar.doma.jdbc.SqlKind;
import org.seasar.doma.jdbc.query.SqlModifyQuery;
import org.seasar.doma.jdbc.query.UpdateQuery;

/**
 * 更新クエリ
 *
 */
public class PhotonSqlUpdateQuery extends SqlModifyQuery implements UpdateQuery {

    /**
     * コンストラクタ
     */
    public PhotonSqlUpdateQuery() {
        super(SqlKind.UPDATE);
    }


    /**
     * バージョンの更新を行う
     * sqlベースの定義ではバージョンのチェックや更新は行わない
     */
    public void incrementVersion() {
    }
}
