/*
 * Runs a fixed set of read queries over application metadata and one batch insert of error logs
 * through the Doma JDBC library, each backed by an external SQL file on the classpath. Each method
 * builds a query object, binds its arguments by name, prepares it, and hands it to a command that
 * executes it and maps the rows. Select results come back as plain column-name-to-value maps
 * rather than entity objects. All methods log entry, exit and any RuntimeException through the
 * inherited logging hooks, and all share the Config passed in at construction.
 */
package jp.telnezo.photon.dao;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import jp.telnezo.photon.model.ErrorLog;

import org.seasar.doma.DomaNullPointerException;
import org.seasar.doma.FetchType;
import org.seasar.doma.MapKeyNamingType;
import org.seasar.doma.internal.jdbc.command.MapResultListHandler;
import org.seasar.doma.internal.jdbc.command.MapSingleResultHandler;
import org.seasar.doma.internal.jdbc.dao.AbstractDao;
import org.seasar.doma.jdbc.Config;
import org.seasar.doma.jdbc.SqlLogType;
import org.seasar.doma.jdbc.command.BatchInsertCommand;
import org.seasar.doma.jdbc.command.SelectCommand;
import org.seasar.doma.jdbc.query.SqlFileBatchInsertQuery;
import org.seasar.doma.jdbc.query.SqlFileSelectQuery;

/**
 * Each public method follows the same order: resolve the query, configure it, prepare(), create
 * the command, execute(), then complete(). Reordering these steps, for example executing before
 * prepare(), breaks the Doma query lifecycle.
 */
public class MetaObjectDaoImpl extends BaseDaoImpl implements MetaObjectDao {
    static {
        // Checks at class-load time that the Doma runtime on the classpath matches the version
        // this class was built against, so a mismatch fails immediately instead of inside a later
        // query.
        org.seasar.doma.internal.Artifact.validateVersion("2.6.0");
    }

    /**
     * Reflective handles for the interface methods are resolved once, at class initialization. The
     * parameter type arrays must match the MetaObjectDao signatures exactly, or loading this class
     * fails before any query runs.
     */
    private static final java.lang.reflect.Method selectActionByURLMethod = AbstractDao
            .getDeclaredMethod(MetaObjectDao.class, "selectActionByURL", new Class[] {
                    java.lang.String.class, boolean.class });

    private static final java.lang.reflect.Method selectActionByUrlPatternMethod = AbstractDao
            .getDeclaredMethod(MetaObjectDao.class, "selectActionByUrlPattern", new Class[] {
                    java.lang.String.class, java.lang.String.class, java.lang.String.class });

    private static final java.lang.reflect.Method selectActionByActionIdMethod = AbstractDao
            .getDeclaredMethod(MetaObjectDao.class, "selectActionByActionId", new Class[] {
                    java.lang.String.class, java.lang.String.class, java.lang.String.class });

    private static final java.lang.reflect.Method selectFookActionsMethod = AbstractDao
            .getDeclaredMethod(MetaObjectDao.class, "selectFookActions", new Class[] {
                    java.lang.String.class, java.lang.String.class });

    /**
     * List parameters are looked up by their erased type List, because generic type arguments are
     * not part of a method's reflective signature.
     */
    private static final java.lang.reflect.Method selectModuleByModuleIdListMethod = AbstractDao
            .getDeclaredMethod(MetaObjectDao.class, "selectModuleByModuleIdList", new Class[] { List.class });

    private static final java.lang.reflect.Method getModuleMethod = AbstractDao.getDeclaredMethod(
            MetaObjectDao.class, "getModule", new Class[] { java.lang.String.class });

    private static final java.lang.reflect.Method selectTableKeyColumnsMethod = AbstractDao
            .getDeclaredMethod(MetaObjectDao.class, "selectTableKeyColumns", new Class[] {
                    java.lang.String.class, List.class });

    private static final java.lang.reflect.Method selectValidationSetByIdListMethod = AbstractDao
            .getDeclaredMethod(MetaObjectDao.class, "selectValidationSetByIdList", new Class[] {
                    java.lang.String.class, List.class });

    /**
     * The batch insert is keyed by the interface method just like the selects. Here the handle
     * also identifies the element type through the query created below.
     */
    private static final java.lang.reflect.Method insertErrorLogsMethod = AbstractDao.getDeclaredMethod(
            MetaObjectDao.class, "insertErrorLogs", new Class[] { List.class });


    /**
     * Uses the shared configuration from DomaConfig.singleton(). Connection handling and logging
     * settings therefore come from that single instance unless a Config-taking constructor is
     * used.
     */
    public MetaObjectDaoImpl() {
        super(DomaConfig.singleton());
    }

    /**
     * @param connection
     *            コネクション
     */
    public MetaObjectDaoImpl(Connection connection) {
        // Runs queries against the given connection under the shared configuration. The caller
        // keeps responsibility for that connection's lifecycle.
        super(DomaConfig.singleton(), connection);
    }

    /**
     * @param dataSource
     *            データソース
     */
    public MetaObjectDaoImpl(DataSource dataSource) {
        super(DomaConfig.singleton(), dataSource);
    }

    /**
     * @param config
     *            設定
     */
    protected MetaObjectDaoImpl(Config config) {
        // The protected constructors let subclasses or tests supply their own Config in place of
        // the singleton.
        super(config);
    }

    /**
     * @param config
     *            設定
     * @param connection
     *            コネクション
     */
    protected MetaObjectDaoImpl(Config config, Connection connection) {
        super(config, connection);
    }

    /**
     * @param config
     *            設定
     * @param dataSource
     *            データソース
     */
    protected MetaObjectDaoImpl(Config config, DataSource dataSource) {
        super(config, dataSource);
    }

    @Override
    public List<Map<java.lang.String, Object>> selectActionByURL(java.lang.String url, boolean is_error) {
        // Entry is logged before the try block, so it is recorded even when the body throws
        // immediately.
        entering("jp.telnezo.photon.dao.MetaObjectDaoImpl", "selectActionByURL", new Object[] { url, is_error });
        try {
            // The query is created from the method handle so that the command and the logs can
            // refer back to the interface method that was invoked.
            SqlFileSelectQuery query = getQueryImplementors().createSqlFileSelectQuery(selectActionByURLMethod);
            query.setMethod(selectActionByURLMethod);
            query.setConfig(__config);
            // The SQL file path is a classpath resource named after the interface and method.
            // Renaming the method without moving the file makes the query fail when it is
            // prepared.
            query.setSqlFilePath("META-INF/jp/telnezo/photon/dao/MetaObjectDao/selectActionByURL.sql");
            // The names given to addParameter must match the bind-variable names used inside the
            // SQL file. Here the boolean is bound as a primitive, so it can never be null.
            query.addParameter("url", java.lang.String.class, url);
            query.addParameter("is_error", boolean.class, is_error);
            query.setCallerClassName("jp.telnezo.photon.dao.MetaObjectDaoImpl");
            query.setCallerMethodName("selectActionByURL");
            // With result checking off, an empty result is not an error, and this method returns
            // an empty list when no row matches.
            query.setResultEnsured(false);
            query.setResultMappingEnsured(false);
            // FetchType.LAZY only changes behaviour for streamed results. For a list handler, all
            // rows are still materialised before returning.
            query.setFetchType(FetchType.LAZY);
            // A value of -1 here and on the next two lines means "not set", so the timeout, row
            // limit and fetch size fall back to the Config defaults.
            query.setQueryTimeout(-1);
            query.setMaxRows(-1);
            query.setFetchSize(-1);
            query.setSqlLogType(SqlLogType.FORMATTED);
            // prepare() reads and parses the SQL file and binds the parameters. It must run after
            // every setter above, because later changes are not applied to the prepared SQL.
            query.prepare();
            // MapKeyNamingType.NONE keeps column labels exactly as the database reports them. A
            // column labelled ACTION_ID, for example, appears under the key "ACTION_ID", not as
            // actionId.
            SelectCommand<List<Map<java.lang.String, Object>>> command = getCommandImplementors()
                    .createSelectCommand(selectActionByURLMethod, query,
                            new MapResultListHandler(MapKeyNamingType.NONE));
            // Each row becomes one map, in the row order returned by the SQL file's query.
            List<Map<java.lang.String, Object>> result = command.execute();
            // complete() is reached only on success. An exception from execute() skips it and goes
            // straight to the catch block.
            query.complete();
            exiting("jp.telnezo.photon.dao.MetaObjectDaoImpl", "selectActionByURL", result);
            return result;
        } catch (RuntimeException e) {
            // The exception is logged and rethrown unchanged, so callers see the original
            // exception type and stack.
            throwing("jp.telnezo.photon.dao.MetaObjectDaoImpl", "selectActionByURL", e);
            throw e;
        }
    }

    @Override
    public List<Map<java.lang.String, Object>> selectActionByUrlPattern(java.lang.String tenantId,
            java.lang.String appId, java.lang.String urlPattern) {
        // The same lifecycle as selectActionByURL, with three string parameters. None of them is
        // null-checked here, so a null is handed to the SQL file as a null bind value.
        entering("jp.telnezo.photon.dao.MetaObjectDaoImpl", "selectActionByUrlPattern", new Object[] { tenantId, appId,
                urlPattern });
        try {
            SqlFileSelectQuery query = getQueryImplementors()
                    .createSqlFileSelectQuery(selectActionByUrlPatternMethod);
            query.setMethod(selectActionByUrlPatternMethod);
            query.setConfig(__config);
            // Each select in this class reads its SQL from its own file under the same META-INF
            // directory.
            query.setSqlFilePath("META-INF/jp/telnezo/photon/dao/MetaObjectDao/selectActionByUrlPattern.sql");
            query.addParameter("tenantId", java.lang.String.class, tenantId);
            query.addParameter("appId", java.lang.String.class, appId);
            query.addParameter("urlPattern", java.lang.String.class, urlPattern);
            query.setCallerClassName("jp.telnezo.photon.dao.MetaObjectDaoImpl");
            query.setCallerMethodName("selectActionByUrlPattern");
            query.setResultEnsured(false);
            query.setResultMappingEnsured(false);
            query.setFetchType(FetchType.LAZY);
            query.setQueryTimeout(-1);
            query.setMaxRows(-1);
            query.setFetchSize(-1);
            query.setSqlLogType(SqlLogType.FORMATTED);
            query.prepare();
            SelectCommand<List<Map<java.lang.String, Object>>> command = getCommandImplementors()
                    .createSelectCommand(selectActionByUrlPatternMethod, query,
                            new MapResultListHandler(MapKeyNamingType.NONE));
            List<Map<java.lang.String, Object>> result = command.execute();
            query.complete();
            exiting("jp.telnezo.photon.dao.MetaObjectDaoImpl", "selectActionByUrlPattern", result);
            return result;
        } catch (RuntimeException e) {
            throwing("jp.telnezo.photon.dao.MetaObjectDaoImpl", "selectActionByUrlPattern", e);
            throw e;
        }
    }

    @Override
    public List<Map<java.lang.String, Object>> selectActionByActionId(java.lang.String tenantId,
            java.lang.String appId, java.lang.String actionId) {
        entering("jp.telnezo.photon.dao.MetaObjectDaoImpl", "selectActionByActionId", new Object[] { tenantId, appId,
                actionId });
        try {
            // Looks up actions by tenant, app and action id using the shared select pattern. A
            // lookup with no match returns an empty list, not null.
            SqlFileSelectQuery query = getQueryImplementors().createSqlFileSelectQuery(selectActionByActionIdMethod);
            query.setMethod(selectActionByActionIdMethod);
            query.setConfig(__config);
            query.setSqlFilePath("META-INF/jp/telnezo/photon/dao/MetaObjectDao/selectActionByActionId.sql");
            query.addParameter("tenantId", java.lang.String.class, tenantId);
            query.addParameter("appId", java.lang.String.class, appId);
            query.addParameter("actionId", java.lang.String.class, actionId);
            query.setCallerClassName("jp.telnezo.photon.dao.MetaObjectDaoImpl");
            query.setCallerMethodName("selectActionByActionId");
            query.setResultEnsured(false);
            query.setResultMappingEnsured(false);
            query.setFetchType(FetchType.LAZY);
            query.setQueryTimeout(-1);
            query.setMaxRows(-1);
            query.setFetchSize(-1);
            query.setSqlLogType(SqlLogType.FORMATTED);
            query.prepare();
            SelectCommand<List<Map<java.lang.String, Object>>> command = getCommandImplementors()
                    .createSelectCommand(selectActionByActionIdMethod, query,
                            new MapResultListHandler(MapKeyNamingType.NONE));
            List<Map<java.lang.String, Object>> result = command.execute();
            query.complete();
            exiting("jp.telnezo.photon.dao.MetaObjectDaoImpl", "selectActionByActionId", result);
            return result;
        } catch (RuntimeException e) {
            throwing("jp.telnezo.photon.dao.MetaObjectDaoImpl", "selectActionByActionId", e);
            throw e;
        }
    }

    @Override
    public List<Map<java.lang.String, Object>> selectFookActions(java.lang.String tenantId, java.lang.String appId) {
        // Only the tenant and app are bound here, so the SQL file decides which actions in that
        // scope are returned.
        entering("jp.telnezo.photon.dao.MetaObjectDaoImpl", "selectFookActions", new Object[] { tenantId, appId });
        try {
            SqlFileSelectQuery query = getQueryImplementors().createSqlFileSelectQuery(selectFookActionsMethod);
            query.setMethod(selectFookActionsMethod);
            query.setConfig(__config);
            query.setSqlFilePath("META-INF/jp/telnezo/photon/dao/MetaObjectDao/selectFookActions.sql");
            query.addParameter("tenantId", java.lang.String.class, tenantId);
            query.addParameter("appId", java.lang.String.class, appId);
            query.setCallerClassName("jp.telnezo.photon.dao.MetaObjectDaoImpl");
            query.setCallerMethodName("selectFookActions");
            query.setResultEnsured(false);
            query.setResultMappingEnsured(false);
            query.setFetchType(FetchType.LAZY);
            query.setQueryTimeout(-1);
            query.setMaxRows(-1);
            query.setFetchSize(-1);
            query.setSqlLogType(SqlLogType.FORMATTED);
            query.prepare();
            SelectCommand<List<Map<java.lang.String, Object>>> command = getCommandImplementors()
                    .createSelectCommand(selectFookActionsMethod, query,
                            new MapResultListHandler(MapKeyNamingType.NONE));
            List<Map<java.lang.String, Object>> result = command.execute();
            query.complete();
            exiting("jp.telnezo.photon.dao.MetaObjectDaoImpl", "selectFookActions", result);
            return result;
        } catch (RuntimeException e) {
            throwing("jp.telnezo.photon.dao.MetaObjectDaoImpl", "selectFookActions", e);
            throw e;
        }
    }

    @Override
    public List<Map<java.lang.String, Object>> selectModuleByModuleIdList(List<java.lang.String> moduleIdList) {
        entering("jp.telnezo.photon.dao.MetaObjectDaoImpl", "selectModuleByModuleIdList", new Object[] { moduleIdList });
        try {
            // A null list is rejected before any query is built, unlike the string parameters
            // elsewhere. The exception is still logged by the catch below because
            // DomaNullPointerException is a RuntimeException.
            if (moduleIdList == null) {
                throw new DomaNullPointerException("moduleIdList");
            }
            SqlFileSelectQuery query = getQueryImplementors().createSqlFileSelectQuery(
                    selectModuleByModuleIdListMethod);
            query.setMethod(selectModuleByModuleIdListMethod);
            query.setConfig(__config);
            query.setSqlFilePath("META-INF/jp/telnezo/photon/dao/MetaObjectDao/selectModuleByModuleIdList.sql");
            // The whole list is bound as a single parameter. Expanding it into separate values,
            // for example for an IN clause, happens inside the SQL file.
            query.addParameter("moduleIdList", List.class, moduleIdList);
            query.setCallerClassName("jp.telnezo.photon.dao.MetaObjectDaoImpl");
            query.setCallerMethodName("selectModuleByModuleIdList");
            query.setResultEnsured(false);
            query.setResultMappingEnsured(false);
            query.setFetchType(FetchType.LAZY);
            query.setQueryTimeout(-1);
            query.setMaxRows(-1);
            query.setFetchSize(-1);
            query.setSqlLogType(SqlLogType.FORMATTED);
            query.prepare();
            SelectCommand<List<Map<java.lang.String, Object>>> command = getCommandImplementors()
                    .createSelectCommand(selectModuleByModuleIdListMethod, query,
                            new MapResultListHandler(MapKeyNamingType.NONE));
            List<Map<java.lang.String, Object>> result = command.execute();
            query.complete();
            exiting("jp.telnezo.photon.dao.MetaObjectDaoImpl", "selectModuleByModuleIdList", result);
            return result;
        } catch (RuntimeException e) {
            throwing("jp.telnezo.photon.dao.MetaObjectDaoImpl", "selectModuleByModuleIdList", e);
            throw e;
        }
    }

    @Override
    public Map<java.lang.String, Object> getModule(java.lang.String moduleId) {
        // Unlike the other selects, this one returns a single row map rather than a list.
        entering("jp.telnezo.photon.dao.MetaObjectDaoImpl", "getModule", new Object[] { moduleId });
        try {
            SqlFileSelectQuery query = getQueryImplementors().createSqlFileSelectQuery(getModuleMethod);
            query.setMethod(getModuleMethod);
            query.setConfig(__config);
            query.setSqlFilePath("META-INF/jp/telnezo/photon/dao/MetaObjectDao/getModule.sql");
            query.addParameter("moduleId", java.lang.String.class, moduleId);
            query.setCallerClassName("jp.telnezo.photon.dao.MetaObjectDaoImpl");
            query.setCallerMethodName("getModule");
            query.setResultEnsured(false);
            query.setResultMappingEnsured(false);
            query.setFetchType(FetchType.LAZY);
            query.setQueryTimeout(-1);
            query.setMaxRows(-1);
            query.setFetchSize(-1);
            query.setSqlLogType(SqlLogType.FORMATTED);
            query.prepare();
            // The single-result handler returns null when no row matches, since result checking is
            // off. It throws a NonUniqueResultException if the query yields two or more rows.
            SelectCommand<Map<java.lang.String, Object>> command = getCommandImplementors()
                    .createSelectCommand(getModuleMethod, query,
                            new MapSingleResultHandler(MapKeyNamingType.NONE));
            // The result map uses the same unchanged column labels as the list handlers.
            Map<java.lang.String, Object> result = command.execute();
            query.complete();
            exiting("jp.telnezo.photon.dao.MetaObjectDaoImpl", "getModule", result);
            return result;
        } catch (RuntimeException e) {
            throwing("jp.telnezo.photon.dao.MetaObjectDaoImpl", "getModule", e);
            throw e;
        }
    }

    @Override
    public List<Map<java.lang.String, Object>> selectTableKeyColumns(java.lang.String tenantId,
            List<java.lang.String> tables) {
        // Takes a tenant id and a list of table names. Only the list is null-checked, and an empty
        // list is still passed on to the SQL file.
        entering("jp.telnezo.photon.dao.MetaObjectDaoImpl", "selectTableKeyColumns", new Object[] { tenantId, tables });
        try {
            // Rejecting null here avoids a failure later, while the SQL file is being bound.
            if (tables == null) {
                throw new DomaNullPointerException("tables");
            }
            SqlFileSelectQuery query = getQueryImplementors().createSqlFileSelectQuery(selectTableKeyColumnsMethod);
            query.setMethod(selectTableKeyColumnsMethod);
            query.setConfig(__config);
            query.setSqlFilePath("META-INF/jp/telnezo/photon/dao/MetaObjectDao/selectTableKeyColumns.sql");
            query.addParameter("tenantId", java.lang.String.class, tenantId);
            query.addParameter("tables", List.class, tables);
            query.setCallerClassName("jp.telnezo.photon.dao.MetaObjectDaoImpl");
            query.setCallerMethodName("selectTableKeyColumns");
            query.setResultEnsured(false);
            query.setResultMappingEnsured(false);
            query.setFetchType(FetchType.LAZY);
            query.setQueryTimeout(-1);
            query.setMaxRows(-1);
            query.setFetchSize(-1);
            query.setSqlLogType(SqlLogType.FORMATTED);
            query.prepare();
            SelectCommand<List<Map<java.lang.String, Object>>> command = getCommandImplementors()
                    .createSelectCommand(selectTableKeyColumnsMethod, query,
                            new MapResultListHandler(MapKeyNamingType.NONE));
            List<Map<java.lang.String, Object>> result = command.execute();
            query.complete();
            exiting("jp.telnezo.photon.dao.MetaObjectDaoImpl", "selectTableKeyColumns", result);
            return result;
        } catch (RuntimeException e) {
            throwing("jp.telnezo.photon.dao.MetaObjectDaoImpl", "selectTableKeyColumns", e);
            throw e;
        }
    }

    @Override
    public List<Map<java.lang.String, Object>> selectValidationSetByIdList(java.lang.String tenantId,
            List<java.lang.String> validationSetIdList) {
        entering("jp.telnezo.photon.dao.MetaObjectDaoImpl", "selectValidationSetByIdList", new Object[] { tenantId,
                validationSetIdList });
        try {
            // The id list follows the same rule as the other list parameters: null throws before
            // any database work, while an empty list reaches the SQL.
            if (validationSetIdList == null) {
                throw new DomaNullPointerException("validationSetIdList");
            }
            SqlFileSelectQuery query = getQueryImplementors().createSqlFileSelectQuery(
                    selectValidationSetByIdListMethod);
            query.setMethod(selectValidationSetByIdListMethod);
            query.setConfig(__config);
            query.setSqlFilePath("META-INF/jp/telnezo/photon/dao/MetaObjectDao/selectValidationSetByIdList.sql");
            query.addParameter("tenantId", java.lang.String.class, tenantId);
            query.addParameter("validationSetIdList", List.class, validationSetIdList);
            query.setCallerClassName("jp.telnezo.photon.dao.MetaObjectDaoImpl");
            query.setCallerMethodName("selectValidationSetByIdList");
            query.setResultEnsured(false);
            query.setResultMappingEnsured(false);
            query.setFetchType(FetchType.LAZY);
            query.setQueryTimeout(-1);
            query.setMaxRows(-1);
            query.setFetchSize(-1);
            query.setSqlLogType(SqlLogType.FORMATTED);
            query.prepare();
            SelectCommand<List<Map<java.lang.String, Object>>> command = getCommandImplementors()
                    .createSelectCommand(selectValidationSetByIdListMethod, query,
                            new MapResultListHandler(MapKeyNamingType.NONE));
            List<Map<java.lang.String, Object>> result = command.execute();
            query.complete();
            exiting("jp.telnezo.photon.dao.MetaObjectDaoImpl", "selectValidationSetByIdList", result);
            return result;
        } catch (RuntimeException e) {
            throwing("jp.telnezo.photon.dao.MetaObjectDaoImpl", "selectValidationSetByIdList", e);
            throw e;
        }
    }

    @Override
    public int[] insertErrorLogs(List<ErrorLog> logs) {
        // Inserts every ErrorLog element with the same SQL file, run as one JDBC batch.
        entering("jp.telnezo.photon.dao.MetaObjectDaoImpl", "insertErrorLogs", new Object[] { logs });
        try {
            // A null list is rejected up front. With an empty list there are no statements to run,
            // so the result is an empty array.
            if (logs == null) {
                throw new DomaNullPointerException("logs");
            }
            // The element class is passed explicitly so the query can read each ErrorLog's
            // properties when binding.
            SqlFileBatchInsertQuery<ErrorLog> query = getQueryImplementors().createSqlFileBatchInsertQuery(
                    insertErrorLogsMethod, ErrorLog.class);
            query.setMethod(insertErrorLogsMethod);
            query.setConfig(__config);
            // The elements must be set before prepare(), which builds one SQL statement per
            // element.
            query.setElements(logs);
            query.setSqlFilePath("META-INF/jp/telnezo/photon/dao/MetaObjectDao/insertErrorLogs.sql");
            // Inside the SQL file, each element is referred to by this name, so it must match the
            // variable used there.
            query.setParameterName("logs");
            query.setCallerClassName("jp.telnezo.photon.dao.MetaObjectDaoImpl");
            query.setCallerMethodName("insertErrorLogs");
            query.setQueryTimeout(-1);
            // A value of -1 uses the batch size from the Config. A list longer than that is sent
            // in several JDBC batches within this one call.
            query.setBatchSize(-1);
            query.setSqlLogType(SqlLogType.FORMATTED);
            // Empty include and exclude lists mean that no property filtering is applied to the
            // elements.
            query.setIncludedPropertyNames(new String[] {});
            query.setExcludedPropertyNames(new String[] {});
            query.prepare();
            BatchInsertCommand command = getCommandImplementors().createBatchInsertCommand(insertErrorLogsMethod, query);
            // The result holds one update count per element, in list order. For example, three
            // logs give an array of length three.
            int[] result = command.execute();
            query.complete();
            exiting("jp.telnezo.photon.dao.MetaObjectDaoImpl", "insertErrorLogs", result);
            return result;
        } catch (RuntimeException e) {
            throwing("jp.telnezo.photon.dao.MetaObjectDaoImpl", "insertErrorLogs", e);
            throw e;
        }
    }

}
