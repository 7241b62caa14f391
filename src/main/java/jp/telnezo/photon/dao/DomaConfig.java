/*
 * Builds the single Doma Config for PostgreSQL with local transactions. The first singleton() call
 * reads photon.properties and resolves each JDBC setting: system property first, then environment
 * variable, then the file. It then wires a LocalTransactionManager over a
 * LocalTransactionDataSource. Every caller shares that data source, logger and manager.
 */
package jp.telnezo.photon.dao;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.sql.DataSource;

import jp.telnezo.photon.doma.CustomExpressions;
import jp.telnezo.photon.doma.Slf4jJdbcLogger;

import org.seasar.doma.jdbc.Config;
import org.seasar.doma.jdbc.JdbcLogger;
import org.seasar.doma.jdbc.dialect.Dialect;
import org.seasar.doma.jdbc.dialect.PostgresDialect;
import org.seasar.doma.jdbc.tx.LocalTransactionDataSource;
import org.seasar.doma.jdbc.tx.LocalTransactionManager;
import org.seasar.doma.jdbc.tx.TransactionManager;

/**
 * Doma の設定(PostgreSQL、ローカルトランザクション)。
 * 接続先は photon.properties の photon.jdbc.url / user / password で、
 * 同名のシステムプロパティか環境変数 PHOTON_JDBC_URL / PHOTON_JDBC_USER / PHOTON_JDBC_PASSWORD が優先する。
 */
public class DomaConfig implements Config {

    /**
     * Null until the first singleton() call creates it under the class lock.
     */
    private static DomaConfig instance;

    private final Dialect dialect = new PostgresDialect(new CustomExpressions());

    private final JdbcLogger jdbcLogger = new Slf4jJdbcLogger();

    private final LocalTransactionDataSource dataSource;

    private final TransactionManager transactionManager;

    private DomaConfig() {
        Properties settings = new Properties();
        // If the resource is missing, the settings stay empty instead of failing, and values come
        // from properties, the environment or "".
        try (InputStream in = DomaConfig.class.getResourceAsStream("/photon.properties")) {
            if (in != null) {
                settings.load(in);
            }
        } catch (IOException ex) {
            // Read errors surface from singleton() as an unchecked IllegalStateException.
            throw new IllegalStateException(ex);
        }
        dataSource = new LocalTransactionDataSource(setting(settings, "photon.jdbc.url"),
                setting(settings, "photon.jdbc.user"), setting(settings, "photon.jdbc.password"));
        // The manager drives the data source's own local transaction and logs through the same
        // logger.
        transactionManager = new LocalTransactionManager(dataSource.getLocalTransaction(jdbcLogger));
    }

    private static String setting(Properties settings, String key) {
        // The environment name is the key upper-cased with dots turned into underscores, e.g.
        // "photon.jdbc.user" becomes "PHOTON_JDBC_USER".
        String env = System.getenv(key.toUpperCase().replace('.', '_'));
        // Precedence is system property, then environment variable, then file, then "" when none
        // is set.
        return System.getProperty(key, env != null ? env : settings.getProperty(key, ""));
    }

    /**
     * @return 設定
     */
    public static synchronized DomaConfig singleton() {
        // synchronized keeps two concurrent first calls from building two configs.
        if (instance == null) {
            instance = new DomaConfig();
        }
        return instance;
    }

    @Override
    public DataSource getDataSource() {
        return dataSource;
    }

    @Override
    public Dialect getDialect() {
        return dialect;
    }

    @Override
    public JdbcLogger getJdbcLogger() {
        return jdbcLogger;
    }

    @Override
    public TransactionManager getTransactionManager() {
        return transactionManager;
    }
}
