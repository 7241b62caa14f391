/*
 * Filters targetList row by row, keeping copies of the rows for which conditionLayout, evaluated
 * as a Doma template condition, is true. isMatchCondition binds the row as "current", the
 * previously visited row as "before" and each conditionValue entry resolved against the DTO, then
 * lets Doma prepare the SQL and reads back true or false. execute must set dto before any row is
 * tested. The result holds the matched list, its first row or null, and a count.
 */
package jp.telnezo.photon.module.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.telnezo.photon.action.ActionDispatcher;
import jp.telnezo.photon.annotation.ModuleParam;
import jp.telnezo.photon.dao.DomaConfig;
import jp.telnezo.photon.dto.ActionDto;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;
import jp.telnezo.photon.util.JudgeExecutableModuleUtil;
import jp.telnezo.photon.util.LogUtil;
import jp.telnezo.photon.util.ParamUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.seasar.doma.FetchType;
import org.seasar.doma.internal.jdbc.sql.SqlParser;
import org.seasar.doma.jdbc.SqlLogType;
import org.seasar.doma.jdbc.query.SqlSelectQuery;

/**
 * 対象リストから条件にマッチで、リストを絞り込めするモジュール<br>
 *
 *
 */
public class FilterMapListModule implements PhotonModule {

    @ModuleParam(required = true)
    private String conditionLayout;

    @ModuleParam(required = true)
    private List<Map<String, Object>> targetList;

    @ModuleParam(required = false)
    private Map<String, Object> conditionValue;

    /**
     * Set at the start of execute and read by isMatchCondition to resolve conditionValue entries.
     */
    ActionDto dto;

    protected final LogUtil logger = new LogUtil(ActionDispatcher.class);

    /**
     * Copy of the row visited before the current one, whether or not it matched; it is updated
     * only after the current row has been tested, and is null until a row has been visited.
     */
    private Map<String, Object> before;

    @Override
    public ModuleResult execute(ModuleContext context) {
        dto = context.getDto();
        List<Map<String, Object>> ret = new ArrayList<>();

        this.logger.info("入力リスト：" + this.targetList);
        if (!CollectionUtils.isEmpty(this.targetList)) {
            for (Map<String, Object> mp : targetList) {
                if (isMatchCondition(mp)) {
                    ret.add(new HashMap<String, Object>(mp));
                }
                before = new HashMap<>(mp);
            }
        }

        ModuleResult result = new ModuleResult();
        int cnt = 0;
        if (!ret.isEmpty()) {
            // The count comes from the first matched row's "count" value when present, so "120"
            // gives 120 even if only 20 rows matched; a value that is not an integer throws
            // NumberFormatException. Otherwise it is the number of matched rows.
            if (ret.get(0).get("count") != null) {
                cnt = Integer.parseInt(ret.get(0).get("count").toString());
            } else {
                cnt = ret.size();
            }
        }

        this.logger.info("結果リスト：" + ret);
        result.getReturnData().put("first",
                ret.isEmpty() ? null : ret.get(0));
        result.getReturnData().put("list", ret);
        result.getReturnData().put("cnt", cnt);
        return result;
    }

    /**
     * conditionValue内のvalueをconditionLayoutに埋め込み、SQL評価してbooleanを返す
     * 
     * @param mp
     * @return
     */
    public boolean isMatchCondition(Map<String, Object> mp) {
        // The condition is wrapped in a %if directive so that preparing the query reduces the SQL
        // to the word true or false.
        SqlParser sp = new SqlParser("/*%if " + conditionLayout + "  */ true /*%else*/ false /*%end*/");

        SqlSelectQuery sq = new SqlSelectQuery();
        sq.setConfig(DomaConfig.singleton());
        sq.setCallerClassName(JudgeExecutableModuleUtil.class.getName());
        sq.setCallerMethodName("isExecutable");

        sq.setFetchType(FetchType.LAZY);
        sq.setSqlLogType(SqlLogType.FORMATTED);
        sq.setSqlNode(sp.parse());

        sq.addParameter("before", Map.class, before);
        sq.addParameter("current", Map.class, mp);

        if (!MapUtils.isEmpty(this.conditionValue)) {
            for (Map.Entry<String, Object> e : this.conditionValue.entrySet()) {
                Object val = ParamUtil.getParamObjectValueByType(e.getValue(), dto);
                // A null value is bound with Object as its type because no runtime class is
                // available for it.
                sq.addParameter(e.getKey(), val == null ? Object.class : val.getClass(), val);
            }
        }

        // Any failure while preparing, such as an invalid expression or an unknown parameter, is
        // logged and treated as no match.
        try {
            sq.prepare();
        } catch (Exception e) {
            this.logger.info(String.format("---->[error]:[%s]", e.getMessage()));
            return false;
        }

        // Only text that Boolean.parseBoolean reads as true, ignoring case, counts as a match.
        return Boolean.parseBoolean(sq.getSql().toString());
    }

    public String getConditionLayout() {
        return conditionLayout;
    }

    public void setConditionLayout(String conditionLayout) {
        this.conditionLayout = conditionLayout;
    }

    public List<Map<String, Object>> getTargetList() {
        return targetList;
    }

    public void setTargetList(List<Map<String, Object>> targetList) {
        this.targetList = targetList;
    }

    public Map<String, Object> getConditionValue() {
        return conditionValue;
    }

    public void setConditionValue(Map<String, Object> conditionValue) {
        this.conditionValue = conditionValue;
    }

}
