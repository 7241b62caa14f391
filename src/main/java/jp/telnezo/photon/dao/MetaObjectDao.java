package jp.telnezo.photon.dao;

import java.util.List;
import java.util.Map;

import jp.telnezo.photon.model.ErrorLog;

import org.seasar.doma.BatchInsert;
import org.seasar.doma.Dao;
import org.seasar.doma.Select;

@Dao(config = DomaConfig.class)
public interface MetaObjectDao extends BaseDao {
    // action
    @Select
    List<Map<String, Object>> selectActionByURL(String targetUrl, boolean exactMatch);

    @Select
    List<Map<String, Object>> selectActionByUrlPattern(String urlPattern, String siteCd, String appKbn);

    @Select
    List<Map<String, Object>> selectActionByActionId(String actionId, String siteCd, String appKbn);

    @Select
    List<Map<String, Object>> selectFookActions(String siteCd, String appKbn);

    // module
    @Select
    List<Map<String, Object>> selectModuleByModuleIdList(List<String> moduleIdList);

    @Select
    Map<String, Object> getModule(String moduleId);

    // table
    @Select
    List<Map<String, Object>> selectTableKeyColumns(String targetTableNameList, List<String> targetTableNameStrings);

    // validation
    @Select
    List<Map<String, Object>> selectValidationSetByIdList(String siteCd, List<String> validationSetIds);

    // action error log
    @BatchInsert(sqlFile = true)
    int[] insertErrorLogs(List<ErrorLog> actionErrorLogList);
}
