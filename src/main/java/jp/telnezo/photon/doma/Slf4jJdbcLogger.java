package jp.telnezo.photon.doma;

import java.sql.SQLException;
import java.util.function.Supplier;

import org.seasar.doma.internal.util.AssertionUtil;
import org.seasar.doma.jdbc.JdbcLogger;
import org.seasar.doma.jdbc.Sql;
import org.seasar.doma.jdbc.SqlExecutionSkipCause;
import org.seasar.doma.message.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SQL含め様々なログをSLF4Jで出力するためのLogger.
 * Dao個別のログ出力・未出力の切り替えはできない
 */
public class Slf4jJdbcLogger implements JdbcLogger {

    // logger
    protected Logger log;

    /**
     * Level for exceptions thrown from DAO methods and for skipped SQL executions. It is private
     * and never reassigned, so both reach log() as info. Entry and exit of DAO methods, SQL text,
     * and transaction begin, end, commit and savepoint creation use debug. Rollbacks, and failures
     * to roll back, enable auto-commit, set the isolation level or close a connection, statement
     * or result set, use warn.
     */
    private String defaultLevel = "info";

     /**
    * constructor
    */
    public Slf4jJdbcLogger() {
        // All output goes through one logger named after this class, not after the calling DAO,
        // which is why logging cannot be switched per DAO. The caller's class and method only
        // appear inside the message text. The field is protected so a subclass can replace it.
        log = LoggerFactory.getLogger(Slf4jJdbcLogger.class);
    }

    /**
     * ログを出力する.
     *
     * @param level
     *            ログレベル
     * @param callerClassName
     *            メソッド呼び出し元クラス名
     * @param callerMethodName
     *            メソッド呼び出し元メソッド名
     * @param throwable
     *            メソッドの実行時に発生した例外
     * @param messageSupplier
     *            メッセージ
     */
    protected void log(String level, String callerClassName, String callerMethodName, Throwable throwable,
            Supplier<String> messageSupplier) {
        // ロガー用のビルダー
        StringBuilder logMessage = new StringBuilder();
        // ロガー用で呼び出し元クラス名をセット
        logMessage.append(callerClassName).append(" ");
        // ロガー用で呼び出し元メソッド名をセット
        logMessage.append(callerMethodName).append(" ");
        // ロガー用でメッセージをセット
        logMessage.append(messageSupplier.get());
        // ロガーのレベルを判別
        switch (level) {
        // Level names must match exactly and in lower case, and a null level makes the string
        // switch throw NullPointerException. The message is assembled before this switch, so the
        // supplier always runs even when the chosen level is disabled. Example: class FooDao,
        // method findAll and message M produce "FooDao findAll M".
        case "debug":
            // ログを出力する
            log.debug(logMessage.toString(), throwable);
            break;
        // throwable is declared as Throwable, so the (String, Throwable) overload is chosen even
        // when it is null. Braces in the SQL or message text are therefore printed as they are,
        // not treated as placeholders.
        case "info":
            // ログを出力する
            log.info(logMessage.toString(), throwable);
            // Without each break the case would fall through and write the same message again at
            // the next level.
            break;
        case "warn":
            // ログを出力する
            log.warn(logMessage.toString(), throwable);
            break;
        case "error":
            // ログを出力する
            log.error(logMessage.toString(), throwable);
            break;
        // Unknown names such as "Info" or "warning" are logged at info rather than rejected.
        default:
            // ログを出力する
            log.info(logMessage.toString(), throwable);
        }
    }

    /**
     * Dao の操作メソッドの開始をロギングします.
     *
     * @param callerClassName
     *            メソッド呼び出し元クラス名
     * @param callerMethodName
     *            メソッド呼び出し元メソッド名
     * @param args
     *            メソッド引数
     */
    @Override
    public void logDaoMethodEntering(String callerClassName, String callerMethodName, Object... args) {
        // ドーマの処理をロギングする
        log("debug", callerClassName, callerMethodName, null,
                () -> Message.DOMA2220.getMessage(callerClassName, callerMethodName));
    }

    /**
     * Dao の操作メソッドの終了をロギングします.
     *
     * @param callerClassName
     *            メソッド呼び出し元クラス名
     * @param callerMethodName
     *            メソッド呼び出し元メソッド名
     * @param result
     *            メソッドの実行結果
     */
    @Override
    public void logDaoMethodExiting(String callerClassName, String callerMethodName, Object result) {
        // ドーマの処理をロギングする
        log("debug", callerClassName, callerMethodName, null,
                () -> Message.DOMA2221.getMessage(callerClassName, callerMethodName));
    }

    /**
     * Dao の操作メソッドにおいて送出された例外をロギングします.
     *
     * @param callerClassName
     *            メソッド呼び出し元クラス名
     * @param callerMethodName
     *            メソッド呼び出し元メソッド名
     * @param e
     *            メソッドの実行時に発生した例外
     */
    @Override
    public void logDaoMethodThrowing(String callerClassName, String callerMethodName, RuntimeException e) {
        // ドーマの処理をロギングする
        log(defaultLevel, callerClassName, callerMethodName, e,
                () -> Message.DOMA2222.getMessage(callerClassName, callerMethodName, e.getClass().getName()));
    }

    /**
     * SQL実行のスキップ理由をロギングします.
     *
     * @param callerClassName
     *            メソッド呼び出し元クラス名
     * @param callerMethodName
     *            メソッド呼び出し元メソッド名
     * @param cause
     *            SQL実行のスキップ理由
     */
    @Override
    public void logSqlExecutionSkipping(String callerClassName, String callerMethodName,
            SqlExecutionSkipCause cause) {
        // ドーマの処理をロギングする
        log(defaultLevel, callerClassName, callerMethodName, null,
                () -> Message.DOMA2223.getMessage(callerClassName, callerMethodName, cause.name()));
    }

    /**
     * {@link Sql} をロギングします.
     *
     * @param callerClassName
     *            メソッド呼び出し元クラス名
     * @param callerMethodName
     *            メソッド呼び出し元メソッド名
     * @param sql
     *            {@link Sql}
     */
    @Override
    public void logSql(String callerClassName, String callerMethodName, Sql<?> sql) {
        // ドーマの処理をロギングする
        log("debug", callerClassName, callerMethodName, null,
                () -> Message.DOMA2076.getMessage(sql.getSqlFilePath(), getSqlText(sql)));
    }

    /**
     * {@link Sql#getSqlLogType()} の値に応じてSQLを取得します.
     *
     * @param sql
     *            {@link Sql}
     * @return SQL
     */
    protected String getSqlText(Sql<?> sql) {
        // A null log type makes this switch throw NullPointerException. The query factories in
        // this package always set FORMATTED.
        switch (sql.getSqlLogType()) {
        case RAW:
            return sql.getRawSql();
        case FORMATTED:
            return sql.getFormattedSql();
        case NONE:
            // NONE still writes a log line, with the SQL file path and an empty SQL body, instead
            // of skipping the entry.
            return "";
        }
        // Reached only for a log type not listed above. With no default branch, Java requires a
        // statement after the switch that returns or throws.
        return AssertionUtil.assertUnreachable();
    }

    /**
     * トランザクション開始をロギングします.
     *
     * @param callerClassName
     *            メソッド呼び出し元クラス名
     * @param callerMethodName
     *            メソッド呼び出し元メソッド名
     * @param transactionId
     *            トランザクションの識別子
     */
    @Override
    public void logTransactionBegun(String callerClassName, String callerMethodName, String transactionId) {
        // ドーマの処理をロギングする
        log("debug", callerClassName, callerMethodName, null,
                () -> Message.DOMA2063.getMessage(transactionId));
    }

    /**
     * トランザクション終了をロギングします.
     *
     * @param callerClassName
     *            メソッド呼び出し元クラス名
     * @param callerMethodName
     *            メソッド呼び出し元メソッド名
     * @param transactionId
     *            トランザクションの識別子
     */
    @Override
    public void logTransactionEnded(String callerClassName, String callerMethodName, String transactionId) {
        // ドーマの処理をロギングする
        log("debug", callerClassName, callerMethodName, null,
                () -> Message.DOMA2064.getMessage(transactionId));
    }

    /**
     * トランザクションセーブポイント作成をロギングします.
     *
     * @param callerClassName
     *            メソッド呼び出し元クラス名
     * @param callerMethodName
     *            メソッド呼び出し元メソッド名
     * @param transactionId
     *            トランザクションの識別子
     * @param savepointName
     *            セーブポイントの名前
     */
    @Override
    public void logTransactionSavepointCreated(String callerClassName, String callerMethodName, String transactionId,
            String savepointName) {
        // ドーマの処理をロギングする
        log("debug", callerClassName, callerMethodName, null,
                () -> Message.DOMA2065.getMessage(transactionId, savepointName));
    }

    /**
     * トランザクションコミットをロギングします.
     *
     * @param callerClassName
     *            メソッド呼び出し元クラス名
     * @param callerMethodName
     *            メソッド呼び出し元メソッド名
     * @param transactionId
     *            トランザクションの識別子
     */
    @Override
    public void logTransactionCommitted(String callerClassName, String callerMethodName, String transactionId) {
        // ドーマの処理をロギングする
        log("debug", callerClassName, callerMethodName, null,
                () -> Message.DOMA2067.getMessage(transactionId));
    }

    /**
     * トランザクションロールバックをロギングします.
     *
     * @param callerClassName
     *            メソッド呼び出し元クラス名
     * @param callerMethodName
     *            メソッド呼び出し元メソッド名
     * @param transactionId
     *            トランザクションの識別子
     */
    @Override
    public void logTransactionRolledback(String callerClassName, String callerMethodName, String transactionId) {
        // ドーマの処理をロギングする
        log("warn", callerClassName, callerMethodName, null,
                () -> Message.DOMA2068.getMessage(transactionId));
    }

    /**
     * セーブポイントへのトランザクションロールバックをロギングします.
     *
     * @param callerClassName
     *            メソッド呼び出し元クラス名
     * @param callerMethodName
     *            メソッド呼び出し元メソッド名
     * @param transactionId
     *            トランザクションの識別子
     * @param savepointName
     *            ロールバックするセーブポイントの名前
     */
    @Override
    public void logTransactionSavepointRolledback(String callerClassName, String callerMethodName, String transactionId,
            String savepointName) {
        // ドーマの処理をロギングする
        log("warn", callerClassName, callerMethodName, null,
                () -> Message.DOMA2069.getMessage(transactionId, savepointName));
    }

    /**
     * トランザクションロールバックの失敗をロギングします.
     *
     * @param callerClassName
     *            メソッド呼び出し元クラス名
     * @param callerMethodName
     *            メソッド呼び出し元メソッド名
     * @param transactionId
     *            トランザクションの識別子
     * @param e
     *            {@link SQLException}
     */
    @Override
    public void logTransactionRollbackFailure(String callerClassName, String callerMethodName, String transactionId,
            SQLException e) {
        // ドーマの処理をロギングする
        log("warn", callerClassName, callerMethodName, e,
                () -> Message.DOMA2070.getMessage(transactionId));
    }

    /**
     * {@link Connection#setAutoCommit(boolean)} メソッドによるオートコミット設定の失敗をロギングします.
     *
     * @param callerClassName
     *            メソッド呼び出し元クラス名
     * @param callerMethodName
     *            メソッド呼び出し元メソッド名
     * @param e
     *            {@link SQLException}
     */
    @Override
    public void logAutoCommitEnablingFailure(String callerClassName, String callerMethodName, SQLException e) {
        // ドーマの処理をロギングする
        log("warn", callerClassName, callerMethodName, e,
                () -> Message.DOMA2071.getMessage());
    }

    /**
     * {@link Connection#setTransactionIsolation(int)} メソッドによるトランザクション分離レベルの設定の失敗をロギングします.
     *
     * @param callerClassName
     *            メソッド呼び出し元クラス名
     * @param callerMethodName
     *            メソッド呼び出し元メソッド名
     * @param transactionIsolationLevel
     *            トランザクション分離レベル
     * @param e
     *            {@link SQLException}
     */
    @Override
    public void logTransactionIsolationSettingFailure(String callerClassName, String callerMethodName,
            int transactionIsolationLevel, SQLException e) {
        // ドーマの処理をロギングする
        log("warn", callerClassName, callerMethodName, e,
                () -> Message.DOMA2072.getMessage(transactionIsolationLevel));
    }

    /**
     * {@link Connection#close()} メソッドによるコネクション終了の失敗をロギングします.
     *
     * @param callerClassName
     *            メソッド呼び出し元クラス名
     * @param callerMethodName
     *            メソッド呼び出し元メソッド名
     * @param e
     *            {@link SQLException}
     */
    @Override
    public void logConnectionClosingFailure(String callerClassName, String callerMethodName, SQLException e) {
        // ドーマの処理をロギングする
        log("warn", callerClassName, callerMethodName, e, () -> Message.DOMA2073.getMessage());
    }

    /**
     * {@link Statement#close()} メソッドによる Statement の終了の失敗をロギングします.
     *
     * @param callerClassName
     *            メソッド呼び出し元クラス名
     * @param callerMethodName
     *            メソッド呼び出し元メソッド名
     * @param e
     *            {@link SQLException}
     */
    @Override
    public void logStatementClosingFailure(String callerClassName, String callerMethodName, SQLException e) {
        // ドーマの処理をロギングする
        log("warn", callerClassName, callerMethodName, e, () -> Message.DOMA2074.getMessage());
    }

    /**
     * {@link ResultSet#close()} メソッドによる ResultSet の終了の失敗をロギングします.
     *
     * @param callerClassName
     *            メソッド呼び出し元クラス名
     * @param callerMethodName
     *            メソッド呼び出し元メソッド名
     * @param e
     *            {@link SQLException}
     */
    @Override
    public void logResultSetClosingFailure(String callerClassName, String callerMethodName, SQLException e) {
        // ドーマの処理をロギングする
        log("warn", callerClassName, callerMethodName, e, () -> Message.DOMA2075.getMessage());
    }
}
