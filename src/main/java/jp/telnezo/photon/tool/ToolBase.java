package jp.telnezo.photon.tool;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.telnezo.photon.dto.ActionDto;
import jp.telnezo.photon.exception.PhotonModuleException;
import jp.telnezo.photon.model.SearchForm;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.db.SqlTextSelectModule;
import jp.telnezo.photon.util.ParamBuilder;
import jp.telnezo.photon.util.StringUtil;

public class ToolBase {

    /**
     * A missing key yields "" from getOrDefault; whatever is found is then passed through
     * StringUtil.defaultString with "" as its fallback.
     */
    protected String mapValToStr(Map<String, Object> m, String key) {
        return StringUtil.defaultString(m.getOrDefault(key, ""), "");
    }

    /**
     * Pages through a table's data rows ordered by guid, which keeps pages from overlapping
     * between calls; limit 100 with offset 200 asks for rows 201 to 300 in that order. The
     * placeholder names must stay equal to the keys given to ParamBuilder.toP.
     */
    protected List<Map<String, Object>> getEntityDataList(String tenantId, String editTableCd, int limit, int offset) {
        // sql text
        String sql = "select * from entity_data "
                + "where tenant_id = /* tenantId */'1' "
                + "and edit_table_cd = /* editTableCd */'' "
                + "order by guid asc "
                + "limit /* @toInt(limit) */10 offset /* @toInt(offset) */0";
        // param
        Map<String, Object> params = ParamBuilder.createJsonTypeParams(
                ParamBuilder.toP("tenantId", "static", tenantId), 
                ParamBuilder.toP("editTableCd", "static", editTableCd),
                ParamBuilder.toP("limit", "static", limit),
                ParamBuilder.toP("offset", "static", offset)
                );
        return executeQuery(sql, params);
    }

    protected List<Map<String, Object>> getEntityFieldList(String tenantId, String editTableCd) {
        // sql text
        String sql = "select * from entity_field "
                + "where tenant_id = /* tenantId */'1' "
                + "and edit_table_cd = /* editTableCd */'' "
                + "order by sort_no asc";
        // param
        Map<String, Object> params = ParamBuilder.createJsonTypeParams(
                ParamBuilder.toP("tenantId", "static", tenantId), 
                ParamBuilder.toP("editTableCd", "static", editTableCd)
                );
        return executeQuery(sql, params);
    }

    /**
     * Returns the first matching entity row, or a new empty map when the query returns no rows;
     * any further rows are ignored.
     */
    protected Map<String, Object> getEntityInfo(String tenantId, String editTableCd) {
        // sql text
        String sql = "select * from entity "
                + "where tenant_id = /* tenantId */'1' "
                + "and edit_table_cd = /* editTableCd */''";
        // param
        Map<String, Object> params = ParamBuilder.createJsonTypeParams(
                ParamBuilder.toP("tenantId", "static", tenantId), 
                ParamBuilder.toP("editTableCd", "static", editTableCd)
                );
        List<Map<String, Object>> entityList = executeQuery(sql, params);
        Map<String, Object> entity = new HashMap<>();
        if (!entityList.isEmpty()) {
            entity = entityList.get(0);
        }
        return entity;
    }

    protected List<Map<String, Object>> getEntityList(String tenantId) {
        // sql text
        String sql = "select * from entity "
                + "where tenant_id = /* tenantId */'1' "
                + "order by sort_no asc";
        // param
        Map<String, Object> params = ParamBuilder.createJsonTypeParams(
                ParamBuilder.toP("tenantId", "static", tenantId)
                );
        return executeQuery(sql, params);
    }

    /**
     * Each call builds its own module, DTO and context, so nothing is shared between queries; the
     * rows are read from the "list" entry of the module's return data.
     */
    protected List<Map<String, Object>> executeQuery(String sql, Map<String, Object> params) {
        SearchForm searchForm = SearchForm.valueOf(params);
        SqlTextSelectModule module = new SqlTextSelectModule();
        module.setSearchForm(searchForm);
        module.setSqlText(sql);
        ActionDto dto = new ActionDto();
        ModuleContext context = new ModuleContext(dto);
        ModuleResult result = null;
        try {
            result = module.execute(context);
        } catch (PhotonModuleException e) {
            e.printStackTrace();
        }
        return (List<Map<String, Object>>)result.getReturnData().get("list");
    }
}
