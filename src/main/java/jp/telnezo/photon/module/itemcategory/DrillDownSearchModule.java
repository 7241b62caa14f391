/*
 * Builds the choice lists for a drill-down category search. For each of up to ten sort positions
 * in the system setting, it finds which item category sits there and reads that category's
 * selected code. When the category is flagged for display, it runs a SQL template file to list its
 * choices. Each query is narrowed by the codes chosen in categories at earlier positions, so a
 * higher choice filters those below it. execute drives the loop, getSearchCategory builds the
 * filter list, and executeQuery loads, parses and runs the file in a transaction. dto is set at
 * the start of execute, and selections are resolved against it, so the helpers rely on execute
 * having run first.
 */
package jp.telnezo.photon.module.itemcategory;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jp.telnezo.photon.annotation.DefaultParamSetting;
import jp.telnezo.photon.annotation.ModuleParam;
import jp.telnezo.photon.dao.DomaConfig;
import jp.telnezo.photon.dto.ActionDto;
import jp.telnezo.photon.exception.PhotonModuleException;
import jp.telnezo.photon.model.SystemSetting;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;
import jp.telnezo.photon.util.ParamUtil;

import org.apache.commons.lang3.StringUtils;
import org.seasar.doma.FetchType;
import org.seasar.doma.MapKeyNamingType;
import org.seasar.doma.internal.jdbc.command.MapResultListHandler;
import org.seasar.doma.internal.jdbc.sql.SqlParser;
import org.seasar.doma.jdbc.SqlLogType;
import org.seasar.doma.jdbc.command.SelectCommand;
import org.seasar.doma.jdbc.query.SqlSelectQuery;
import org.seasar.doma.jdbc.tx.TransactionManager;

public class DrillDownSearchModule implements PhotonModule {

    @ModuleParam(required = true)
    private SystemSetting common;

    @ModuleParam(required = true)
    private String sqlFileDirPath;

    @ModuleParam(required = true)
    private String sqlFilePath;

    @ModuleParam(required = true)
    private String tenantId;

    @ModuleParam(required = false)
    private String visibleOnly;

    @ModuleParam(required = false)
    private String exhibitCd;

    /**
     * When the caller supplies nothing, the setting fills in the static value "1".
     */
    @ModuleParam(required = false)
    @DefaultParamSetting(
        transferType = "static",
        transferVal = "1"
    )
    private String userActiveItemFlg;

    @ModuleParam(required = false)
    private String userCd;

    @ModuleParam(required = false)
    private String catalogCd;

    @ModuleParam(required = false)
    private Map<String, Object> categories;

    /**
     * Serves both as the number of sort positions scanned and as the length of the code list bound
     * to the query, so category numbers must fall from 1 to this value.
     */
    private static int MAX_ITEM_CATEGORY_CNT = 10;

    private static String FMT_ITEM_CATEGORY_DISP_SORT = "itemCategoryDispSort";
    /**
     * Filled with the category number, e.g. "3" gives "itemCategory3DispFlg".
     */
    private static String FMT_ITEM_CATEGORY_DISP_FLG = "itemCategory%sDispFlg";

    private ActionDto dto;

    @Override
    public ModuleResult execute(ModuleContext context) throws PhotonModuleException {
        // Kept in a field so getSettingValueFromCategories can resolve selections against the
        // current request.
        dto = context.getDto();
        int dispItemcategoryCnt = 0;
        ModuleResult result = new ModuleResult();
        Map<String, Object> listMap = new HashMap<>();
        Map<String, Object> valMap = new HashMap<>();

        if (SystemSetting.ExhibitFlg.ON.equals(common.get("exhibitFlg"))) {
            String key = "exhibit";
            // Exhibit gets a value entry but a null list, since no query is run for it.
            listMap.put(key, null);
            valMap.put(key, exhibitCd);
        }

        for (int i = 1; i <= MAX_ITEM_CATEGORY_CNT; i ++) {
            List<Map<String, Object>> catList = null;
            String itemCategoryDiv = common.get(FMT_ITEM_CATEGORY_DISP_SORT + i);
            // With an empty category number the key is "item_category_", so every unconfigured
            // position writes the same entry.
            String cat = "item_category_" + itemCategoryDiv;
            String catCd = "";
            if (StringUtils.isEmpty(itemCategoryDiv)) {
                catList = new ArrayList<>();
            } else {
                // The selection is stored in the values even when the category is hidden, and
                // getSearchCategory still uses it to filter later categories.
                catCd = getSettingValueFromCategories(itemCategoryDiv);
                String dispFlg = common.get(String.format(FMT_ITEM_CATEGORY_DISP_FLG, itemCategoryDiv));
                if (SystemSetting.ItemCategoryDispFlg.YES.equals(dispFlg)) {
                    dispItemcategoryCnt ++;
                    catList = getSearchCategory(i);
                } else {
                    catList = new ArrayList<>();
                }
            }
            listMap.put(cat, catList);
            valMap.put(cat, catCd);
        }

        result.getReturnData().put("list", listMap);
        result.getReturnData().put("values", valMap);
        // Always the fixed maximum, not the number of configured positions; only the display count
        // reflects the settings.
        result.getReturnData().put("item_category_cnt", MAX_ITEM_CATEGORY_CNT);
        result.getReturnData().put("disp_item_category_cnt", dispItemcategoryCnt);

        return result;
    }

    @SuppressWarnings("unchecked")
    private String getSettingValueFromCategories(String itemCategoryDiv) {
        // Looks up e.g. "item_category_cd3" and hands the entry to ParamUtil to resolve against
        // the dto; yields null when no categories map was given or nothing resolves, so the values
        // map may hold null.
        Map<String, Object> map = categories == null ? null : (Map<String, Object>) categories.get("item_category_cd" + itemCategoryDiv);
        Object val = ParamUtil.getParamObjectValueByType(map, dto);
        return (val == null) ? null : (String) val;
    }

    private List<Map<String, Object>> getSearchCategory(int sortPos) throws PhotonModuleException {
        String itemCategory = common.get(FMT_ITEM_CATEGORY_DISP_SORT + sortPos);
        List<Map<String, Object>> ret = new ArrayList<>();
        if (StringUtils.isEmpty(itemCategory)) {
            return ret;
        }

        // One slot per category number, at index number minus one; "" marks a category that does
        // not filter.
        List<String> categoryList = new ArrayList<String>() {
            {
                for (int i = 1; i <= MAX_ITEM_CATEGORY_CNT; i ++) {
                    add("");
                }
            }
        };


        // Example: position 1 holds category "3" and position 2 holds "1"; for sortPos 2, only i=1
        // passes, so slot 2 gets category 3's selected code and the other nine stay "".
        for (int i = 1; i <= MAX_ITEM_CATEGORY_CNT; i ++) {
            String itemCategoryDiv = common.get(FMT_ITEM_CATEGORY_DISP_SORT + i);
            String catCd = "";
            Integer idx = null;
            if (!StringUtils.isEmpty(itemCategoryDiv)) {
                catCd = getSettingValueFromCategories(itemCategoryDiv);
                // Parsed at every configured position, not only earlier ones, so any non-numeric
                // category number throws here; a number above 10 fails at the set below.
                idx = Integer.parseInt(itemCategoryDiv) - 1;
            }
            // Only categories shown before this one narrow its choices, which gives the drill-down
            // order.
            if (idx != null && sortPos > i) {
                categoryList.set(idx, catCd);
            }
        }

        List<Map<String, Object>> rows = executeQuery(itemCategory, categoryList);
        // A null result becomes an empty list, so callers always get a list.
        if (rows == null) {
            return ret;
        }

        return rows;
    }

    private List<Map<String, Object>> executeQuery(String itemCategory, List<String> categoryList) throws PhotonModuleException {
        // The file is located, read and parsed again on every call, once per displayed category.
        Path path = Paths.get(getSqlFileDirPath(), getSqlFilePath());

        if (!Files.exists(path)) {
            // A missing file stops the whole execute, not just this one category.
            throw new PhotonModuleException("SQLファイルが存在しません:" + path.toString(), null);
        }

        SqlParser parser;
        try {
            parser = new SqlParser(
                Files.readAllLines(path, Charset.forName("UTF-8")).stream().collect(Collectors.joining("\n"))
            );
        } catch(IOException e) {
            throw new PhotonModuleException("SQLの解析に失敗しました:" + path.toString(), e);
        }

        SqlSelectQuery selectQuery = new SqlSelectQuery();
        selectQuery.setConfig(DomaConfig.singleton());
        selectQuery.setCallerClassName(getClass().getName());
        selectQuery.setCallerMethodName("execute");
        selectQuery.setFetchType(FetchType.LAZY);
        selectQuery.setSqlLogType(SqlLogType.FORMATTED);
        selectQuery.setSqlNode(parser.parse());
        selectQuery.addParameter("tenantId", String.class, tenantId);
        selectQuery.addParameter("visibleOnly", String.class, visibleOnly);
        selectQuery.addParameter("itemCategoryDiv", String.class, itemCategory);
        selectQuery.addParameter("exhibitCd", String.class, exhibitCd);
        selectQuery.addParameter("catalogCd", String.class, catalogCd);
        selectQuery.addParameter("userCd", String.class, userCd);
        selectQuery.addParameter("userActiveItemFlg", String.class, userActiveItemFlg);
        // The full ten-slot list is bound, including blank slots, so the template sees a
        // fixed-size list indexed by category number.
        selectQuery.addParameter("itemCategories", List.class, categoryList);

        selectQuery.prepare();
        TransactionManager tm = DomaConfig.singleton().getTransactionManager();
        // required runs the select in the current transaction or starts one; with
        // MapKeyNamingType.NONE each row map uses the column names unchanged as keys.
        return tm.required(() -> {
            SelectCommand<List<Map<String, Object>>> command = new SelectCommand<>(
                selectQuery,
                new MapResultListHandler(MapKeyNamingType.NONE)
            );
            return command.execute();
         });
    }

    public String getSqlFileDirPath() {
        // A missing directory becomes "", so the path resolves from sqlFilePath alone.
        if (this.sqlFileDirPath == null) {
            this.sqlFileDirPath = "";
        }
        return sqlFileDirPath;
    }

    public void setSqlFileDirPath(String sqlFileDirPath) {
        this.sqlFileDirPath = sqlFileDirPath;
    }

    public String getSqlFilePath() {
        return sqlFilePath;
    }

    public void setSqlFilePath(String sqlFilePath) {
        this.sqlFilePath = sqlFilePath;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getVisibleOnly() {
        return visibleOnly;
    }

    public void setVisibleOnly(String visibleOnly) {
        this.visibleOnly = visibleOnly;
    }

    public Map<String, Object> getCategories() {
        return categories;
    }

    public void setCategories(Map<String, Object> categories) {
        this.categories = categories;
    }

    public String getExhibitCd() {
        return exhibitCd;
    }

    public void setExhibitCd(String exhibitCd) {
        this.exhibitCd = exhibitCd;
    }

    public SystemSetting getCommon() {
        return common;
    }

    public void setCommon(SystemSetting common) {
        this.common = common;
    }

    public String getUserActiveItemFlg() {
        return userActiveItemFlg;
    }

    public void setUserActiveItemFlg(String userActiveItemFlg) {
        this.userActiveItemFlg = userActiveItemFlg;
    }

    public String getUserCd() {
        return userCd;
    }

    public void setUserCd(String userCd) {
        this.userCd = userCd;
    }

    public String getCatalogCd() {
        return catalogCd;
    }

    public void setCatalogCd(String catalogCd) {
        this.catalogCd = catalogCd;
    }
}
