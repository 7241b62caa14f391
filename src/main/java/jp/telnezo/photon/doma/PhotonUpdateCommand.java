/*
 * Runs a PhotonSqlUpdateQuery through Doma's ModifyCommand. executeInternal delegates to
 * executeUpdate, so the command's result is the statement's count of affected rows.
 */
package jp.telnezo.photon.doma;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.seasar.doma.jdbc.command.ModifyCommand;

/**
 * 更新コマンド
 *
 */
public class PhotonUpdateCommand extends ModifyCommand<PhotonSqlUpdateQuery> {

    /**
     * コンストラクタ
     * @param query 更新クエリ
     */
    public PhotonUpdateCommand(PhotonSqlUpdateQuery query) {
        super(query);
    }

    @Override
    protected int executeInternal(PreparedStatement preparedStatement)
            throws SQLException {
        return executeUpdate(preparedStatement);
    }

}
