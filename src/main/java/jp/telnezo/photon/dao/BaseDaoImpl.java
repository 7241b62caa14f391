/*
 * Concrete BaseDao that supplies the Config the interface's default methods read through
 * Config.get. Each constructor passes either DomaConfig.singleton() or a caller's Config,
 * optionally with a fixed Connection or DataSource, to AbstractDao. Every override calls the
 * matching BaseDao default through BaseDao.super and wraps it with AbstractDao's entering, exiting
 * and throwing calls. The query logic stays in the interface, and this class adds only call
 * tracing.
 */
package jp.telnezo.photon.dao;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import jp.telnezo.photon.dao.builder.QueryPiece;

import org.seasar.doma.internal.Artifact;
import org.seasar.doma.internal.jdbc.dao.AbstractDao;
import org.seasar.doma.jdbc.Config;

/**
 * Holds no state of its own; all behaviour comes from AbstractDao and the interface defaults.
 */
public class BaseDaoImpl extends AbstractDao implements BaseDao{

        static {
            // Runs once when the class is initialised and checks the running Doma library against
            // the expected version; if the check throws, the class cannot be initialised.
            Artifact.validateVersion("2.6.0");
        }

        /**
         * 新しいインスタンスを構築します。
         */
        public BaseDaoImpl() {
            // Every instance built with this constructor gets the Config returned by
            // DomaConfig.singleton().
            super(DomaConfig.singleton());
        }

        /**
         * 接続を指定して、新しいインスタンスを構築します。
         *
         * 接続は必要なときにオープンしクローズします。
         *
         * @param connection
         *            JDBC接続
         */
        public BaseDaoImpl(Connection connection) {
            super(DomaConfig.singleton(), connection);
        }

        /**
         * データソースを指定して、新しいインスタンスを構築します。
         *
         * 接続は必要なときにデータソースから取得しクローズします。
         *
         * @param dataSource
         *            データソース
         */
        public BaseDaoImpl(DataSource dataSource) {
            super(DomaConfig.singleton(), dataSource);
        }

        /**
         * {@link Config} を指定して、新しいインスタンスを構築します。
         *
         * @param config
         *            {@link Config}
         */
        protected BaseDaoImpl(Config config) {
            // The protected constructors let subclasses supply their own Config instead of
            // DomaConfig.singleton().
            super(config);
        }

        /**
         * {@link Config} と接続を指定して、新しいインスタンスを構築します。
         *
         * 接続は必要なときにオープンしクローズします。
         *
         * @param config
         *            {@link Config}
         * @param connection
         *            JDBC接続
         */
        protected BaseDaoImpl(Config config, Connection connection) {
            super(config, connection);
        }

        /**
         * {@link Config} とデータソースを指定して、新しいインスタンスを構築します。
         *
         * 接続は必要なときにデータソースから取得しクローズします。
         *
         * @param config
         *            {@link Config}
         * @param dataSource
         *            データソース
         */
        protected BaseDaoImpl(Config config, DataSource dataSource) {
            super(config, dataSource);
        }

        
	/** {@inheritDoc} */
	@Override
        
        public List<java.util.Map<String, Object>> selectList(List<QueryPiece> queryPieces) {
            // entering, exiting and throwing are AbstractDao hooks that report the call, its
            // arguments and its result or failure to the configured logging; class and method
            // names are plain strings, so renaming this class or method means changing them too.
            entering("jp.telnezo.photon.dao.BaseDaoImpl", "selectList", new Object[] {queryPieces});
            try {
            // BaseDao.super calls the interface's default body; a plain call to selectList would
            // recurse into this override.
            List<java.util.Map<String, Object>> __result = BaseDao.super.selectList(queryPieces);
            exiting("jp.telnezo.photon.dao.BaseDaoImpl", "selectList", __result);
            return __result;
            } catch (RuntimeException __e) {
                throwing("jp.telnezo.photon.dao.BaseDaoImpl", "selectList", __e);
                throw __e;
            }
        }
	/** {@inheritDoc} */
	@Override
        
        public Map<String, Object> selectOne(List<QueryPiece> queryPieces) {
            entering("jp.telnezo.photon.dao.BaseDaoImpl", "selectOne", new Object[] {queryPieces});
            try {
            // Same wrapping as selectList; the single-row map is what gets traced on exit.
            Map<String, Object> __result = BaseDao.super.selectOne(queryPieces);
            exiting("jp.telnezo.photon.dao.BaseDaoImpl", "selectOne", __result);
            return __result;
            } catch (RuntimeException __e) {
                throwing("jp.telnezo.photon.dao.BaseDaoImpl", "selectOne", __e);
                throw __e;
            }
        }
	/** {@inheritDoc} */
	@Override
        
        public int insert(List<QueryPiece> queryPieces) {
            entering("jp.telnezo.photon.dao.BaseDaoImpl", "insert", new Object[] {queryPieces});
            try {
            // The primitive row count is boxed when passed to exiting.
            int __result = BaseDao.super.insert(queryPieces);
            exiting("jp.telnezo.photon.dao.BaseDaoImpl", "insert", __result);
            return __result;
            } catch (RuntimeException __e) {
                throwing("jp.telnezo.photon.dao.BaseDaoImpl", "insert", __e);
                throw __e;
            }
        }
	/** {@inheritDoc} */
	@Override
        
        public int update(List<QueryPiece> queryPieces) {
            entering("jp.telnezo.photon.dao.BaseDaoImpl", "update", new Object[] {queryPieces});
            try {
            int __result = BaseDao.super.update(queryPieces);
            exiting("jp.telnezo.photon.dao.BaseDaoImpl", "update", __result);
            return __result;
            } catch (RuntimeException __e) {
                throwing("jp.telnezo.photon.dao.BaseDaoImpl", "update", __e);
                throw __e;
            }
        }
	/** {@inheritDoc} */
	@Override
        
        public int delete(List<QueryPiece> queryPieces) {
            entering("jp.telnezo.photon.dao.BaseDaoImpl", "delete", new Object[] {queryPieces});
            try {
            // Delete follows the same pattern, and the exception is rethrown unchanged so callers
            // receive the original failure.
            int __result = BaseDao.super.delete(queryPieces);
            exiting("jp.telnezo.photon.dao.BaseDaoImpl", "delete", __result);
            return __result;
            } catch (RuntimeException __e) {
                throwing("jp.telnezo.photon.dao.BaseDaoImpl", "delete", __e);
                throw __e;
            }
        }
        
    }
