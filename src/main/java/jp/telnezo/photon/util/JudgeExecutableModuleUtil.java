/*
 * Evaluates a Doma if-condition against named values by building a tiny SQL template and letting
 * Doma render it. The condition is wrapped so that it renders "true" or "false". Each entry in
 * targets is resolved through ParamUtil and bound as a template parameter. Preparing the query
 * renders the text, which is then read back as a boolean.
 */
package jp.telnezo.photon.util;

import java.util.Map;

import jp.telnezo.photon.dao.DomaConfig;
import jp.telnezo.photon.dto.ActionDto;

import org.seasar.doma.FetchType;
import org.seasar.doma.internal.jdbc.sql.SqlParser;
import org.seasar.doma.jdbc.SqlLogType;
import org.seasar.doma.jdbc.query.SqlSelectQuery;

/**
 * モジュールの実行条件(Doma の if 式)を判定するユーティリティクラス.
 */
public class JudgeExecutableModuleUtil {

    /** ロガー */
    private static final LogUtil logger = new LogUtil(JudgeExecutableModuleUtil.class);

    /**
     * 条件式に対象値を与えて評価し、実行可否を返します.<BR>
     * 条件式は /*%if 条件式 *&#47; の条件部分で、関数は CustomExpressions のものが使えます。
     * @param condLayout 条件式(例: userCd != null)
     * @param targets 条件式で参照する値 {名前:{type,val}}(null可)
     * @param dto アクションDTO
     * @return 条件が真ならtrue(評価に失敗した場合はfalse)
     */
    public static boolean isExecutable(String condLayout, Map<String, Object> targets, ActionDto dto) {
        SqlParser sp = new SqlParser("/*%if " + condLayout + " */ true /*%else*/ false /*%end*/");

        SqlSelectQuery sq = new SqlSelectQuery();
        sq.setConfig(DomaConfig.singleton());
        sq.setCallerClassName(JudgeExecutableModuleUtil.class.getName());
        sq.setCallerMethodName("isExecutable");
        sq.setFetchType(FetchType.LAZY);
        sq.setSqlLogType(SqlLogType.FORMATTED);
        // The query needs its config, caller names and SQL node set before prepare, which renders
        // the node.
        sq.setSqlNode(sp.parse());

        if (targets != null) {
            for (Map.Entry<String, Object> e : targets.entrySet()) {
                Object val = ParamUtil.getParamObjectValueByType(e.getValue(), dto);
                // A null value has no runtime class, so it is bound as Object, which lets
                // conditions such as x == null still be evaluated.
                sq.addParameter(e.getKey(), val == null ? Object.class : val.getClass(), val);
            }
        }

        try {
            sq.prepare();
        } catch (Exception e) {
            logger.info(String.format("---->[error]:[%s]", e.getMessage()));
            return false;
        }
        // The rendered text is "true" or "false" with surrounding spaces, so it is trimmed; any
        // other text parses as false.
        return Boolean.parseBoolean(sq.getSql().getRawSql().trim());
    }
}
