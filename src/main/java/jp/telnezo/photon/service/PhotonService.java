/*
 * Contract for a resident service started from main. execute runs the service. The default
 * getTenantList reads the distinct tenant ids from the app table, sorted ascending, inside a
 * transaction.
 */
package jp.telnezo.photon.service;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.telnezo.photon.dao.DomaConfig;
import jp.telnezo.photon.dao.MetaObjectDaoImpl;
import jp.telnezo.photon.dao.builder.SqlQueryPiece;

/**
 * main から起動する常駐サービス
 */
public interface PhotonService {

    /**
     * サービスを実行する
     */
    void execute();

    /**
     * テナントリストを取得する
     *
     * @return tenant_id を持つ行のリスト
     */
    default List<Map<String, Object>> getTenantList() {
        // Each call runs a fresh query in a Doma required transaction and returns one row per
        // distinct tenant_id.
        return DomaConfig.singleton().getTransactionManager().required(() -> new MetaObjectDaoImpl().selectList(
                Collections.singletonList(new SqlQueryPiece("select distinct tenant_id from app order by tenant_id"))));
    }
}
