/*
 * Defines how an action runs a module, with a default check on whether the module should run at
 * all. That check reads two special parameter entries: a condition layout and, optionally, the
 * values the condition refers to. It resolves each entry through ParamUtil by its transfer type.
 * The resolved layout text and values are then passed to JudgeExecutableModuleUtil for the
 * decision.
 */
package jp.telnezo.photon.module;

import java.util.Map;

import jp.telnezo.photon.exception.PhotonModuleException;
import jp.telnezo.photon.exception.PhotonPageNotFoundException;
import jp.telnezo.photon.util.JudgeExecutableModuleUtil;
import jp.telnezo.photon.util.ParamUtil;

/**
 * アクションから実行されるモジュール
 */
public interface PhotonModule {

    /** 実行条件(Doma の /*%if*&#47; 式) */
    String CHECK_COND_LAYOUT = "*check_cond_layout*";

    /** 実行条件で参照する値 {名前:{type,val}} */
    String CHECK_TARGET_VALUES = "*check_target_values*";

    /**
     * モジュールを実行する
     *
     * @param context モジュールコンテキスト
     * @return 実行結果
     * @throws PhotonModuleException モジュール例外
     * @throws PhotonPageNotFoundException ページが見つからない
     */
    ModuleResult execute(ModuleContext context) throws PhotonModuleException, PhotonPageNotFoundException;

    /**
     * モジュールを実行するか判定する(実行条件が無ければ実行する)
     *
     * @param context モジュールコンテキスト
     * @param params モジュールパラメータ {名前:{transfer_type,transfer_val}}
     * @return 実行するなら true
     */
    @SuppressWarnings("unchecked")
    default boolean isExecutable(ModuleContext context, Map<String, Object> params) {
        // With no parameters or no condition entry, the module always runs.
        if (params == null || !params.containsKey(CHECK_COND_LAYOUT)) {
            return true;
        }
        Map<String, Object> layout = (Map<String, Object>) params.get(CHECK_COND_LAYOUT);
        Map<String, Object> targets = (Map<String, Object>) params.get(CHECK_TARGET_VALUES);
        // When no transfer_type is given for the target values, it defaults to static_json. When
        // there is no target entry at all, null values are passed on.
        Object targetValues = targets == null ? null : ParamUtil.getParamValueByType(
                String.valueOf(targets.getOrDefault("transfer_type", "static_json")), targets.get("transfer_val"), context.getDto());
        // The resolved layout is turned into text with String.valueOf, so a layout that resolves
        // to null is judged as the text "null".
        return JudgeExecutableModuleUtil.isExecutable(
                String.valueOf(ParamUtil.getParamValueByType(String.valueOf(layout.get("transfer_type")), layout.get("transfer_val"), context.getDto())),
                (Map<String, Object>) targetValues, context.getDto());
    }
}
