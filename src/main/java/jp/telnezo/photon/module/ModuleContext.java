/*
 * Bundles what a module needs when it runs: the action DTO and this module's settings inside the
 * action. Both are final and stored by reference, so a module sees any change the caller makes to
 * the settings map, and the reverse.
 */
package jp.telnezo.photon.module;

import java.util.HashMap;
import java.util.Map;

import jp.telnezo.photon.dto.ActionDto;

/**
 * モジュール実行時に渡すコンテキスト
 */
public class ModuleContext {

    /** アクションDTO */
    private final ActionDto dto;

    /** アクション内のモジュール設定 {module_id,name,return_prefix,params,after} */
    private final Map<String, Object> actionModule;

    /**
     * @param dto アクションDTO
     */
    public ModuleContext(ActionDto dto) {
        // An empty HashMap is supplied here, so getActionModule never returns null for contexts
        // made with this constructor.
        this(dto, new HashMap<>());
    }

    /**
     * @param dto アクションDTO
     * @param actionModule モジュール設定
     */
    public ModuleContext(ActionDto dto, Map<String, Object> actionModule) {
        // Neither argument is checked or copied; the second constructor can still store a null
        // settings map.
        this.dto = dto;
        this.actionModule = actionModule;
    }

    public ActionDto getDto() {
        return dto;
    }

    public Map<String, Object> getActionModule() {
        return actionModule;
    }
}
