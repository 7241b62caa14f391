/*
 * Reads the routing and metadata that drive request handling: actions by URL, URL pattern or id,
 * modules, table key columns and validation sets. It also writes error logs in one batch. Doma
 * generates the implementation and runs one SQL file per method. insertErrorLogs returns one count
 * per list element.
 */
package jp.telnezo.photon.dao;

import java.util.List;
import java.util.Map;

import jp.telnezo.photon.model.ErrorLog;

import org.seasar.doma.BatchInsert;
import org.seasar.doma.Dao;
import org.seasar.doma.Select;

/**
 * Several lookups here take no tenant id, for example selectActionByURL and the module queries.
 */
@Dao(config = DomaConfig.class)
public interface MetaObjectDao extends BaseDao {
    // action
    @Select
    List<Map<String, Object>> selectActionByURL(String url, boolean isError);

    @Select
    List<Map<String, Object>> selectActionByUrlPattern(String tenantId, String appId, String urlPattern);

    @Select
    List<Map<String, Object>> selectActionByActionId(String tenantId, String appId, String actionId);

    @Select
    List<Map<String, Object>> selectFookActions(String tenantId, String appId);

    // module
    @Select
    List<Map<String, Object>> selectModuleByModuleIdList(List<String> moduleIdList);

    /**
     * Returns one row as a Map, or null when no module matches. Doma throws if the SQL file yields
     * more than one row.
     */
    @Select
    Map<String, Object> getModule(String moduleId);

    // table
    @Select
    List<Map<String, Object>> selectTableKeyColumns(String tenantId, List<String> tables);

    // validation
    @Select
    List<Map<String, Object>> selectValidationSetByIdList(String tenantId, List<String> validationSetIds);

    // action error log
    @BatchInsert(sqlFile = true)
    int[] insertErrorLogs(List<ErrorLog> actionErrorLogList);
}
