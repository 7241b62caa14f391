/*
 * Runs the {# name, type, source #} SQL templates of the abstract builder through BaseDao. Each
 * operation first calls the inherited build() to turn query, params and dto into QueryPiece
 * values. It then runs the matching BaseDao call inside the shared manager's required() block and
 * returns its result unchanged.
 */
package jp.telnezo.photon.dao.builder;

import java.util.List;
import java.util.Map;

import jp.telnezo.photon.dao.BaseDao;
import jp.telnezo.photon.dao.BaseDaoImpl;
import jp.telnezo.photon.dao.DomaConfig;
import jp.telnezo.photon.dto.ActionDto;

import org.seasar.doma.jdbc.tx.TransactionManager;

/**
 * Doma一般SQLクエリビルダクラス
 * {# 名前, 型, 取得元 #} を含むSQLを組み立て、BaseDaoで実行する
 *
 */
public class DomaSQLQueryBuilder extends AbstractDomaSQLQueryBuilder {

    /**
     * One DAO per builder, used by all five operations.
     */
    private final BaseDao dao = new BaseDaoImpl();

    @Override
    public List<Map<String, Object>> getListResult(String query, Map<String, Object> params, ActionDto dto) {
        // build() runs before the transaction block, so a failure here never reaches required().
        List<QueryPiece> pieces = build(query, params, dto);
        return getTransactionManager().required(() -> dao.selectList(pieces));
    }

    @Override
    public Map<String, Object> getFirstResult(String query, Map<String, Object> params, ActionDto dto) {
        List<QueryPiece> pieces = build(query, params, dto);
        return getTransactionManager().required(() -> dao.selectOne(pieces));
    }

    @Override
    public int insert(String query, Map<String, Object> params, ActionDto dto) {
        List<QueryPiece> pieces = build(query, params, dto);
        // insert, update and delete return the DAO's int result as is.
        return getTransactionManager().required(() -> dao.insert(pieces));
    }

    @Override
    public int update(String query, Map<String, Object> params, ActionDto dto) {
        List<QueryPiece> pieces = build(query, params, dto);
        return getTransactionManager().required(() -> dao.update(pieces));
    }

    @Override
    public int delete(String query, Map<String, Object> params, ActionDto dto) {
        List<QueryPiece> pieces = build(query, params, dto);
        return getTransactionManager().required(() -> dao.delete(pieces));
    }

    /**
     * トランザクションマネージャの取得
     * @return トランザクションマネージャ
     */
    private TransactionManager getTransactionManager() {
        // Looked up on every call, so all operations use the singleton's manager and join a
        // transaction that is already running.
        return DomaConfig.singleton().getTransactionManager();
    }
}
