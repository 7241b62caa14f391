/*
 * Resolves each configured variable through ParamUtil, using its transfer_type and transfer_val
 * against the context DTO. Without jsonLayout, each resolved value is returned under the
 * variable's own key. With jsonLayout, every occurrence of each variable key in the layout text is
 * replaced by that value rendered as JSON text. The filled text is then parsed as a list or map,
 * and both the parsed and string forms are returned. The result code is always "set", and a
 * matching "set" entry in after supplies params, next path and result type.
 */
package jp.telnezo.photon.module.common;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jp.telnezo.photon.annotation.ModuleParam;
import jp.telnezo.photon.annotation.ModuleReturn;
import jp.telnezo.photon.annotation.ModuleVersion;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;
import jp.telnezo.photon.util.EscapeChars;
import jp.telnezo.photon.util.JsonUtil;
import jp.telnezo.photon.util.ParamUtil;

import org.apache.commons.lang3.StringUtils;
import org.castor.core.util.StringUtil;

/**
 * 変数設定を行う。
 */
@ModuleVersion("1.0.0")
public class VariableModule implements PhotonModule {

    /** 設定対象 */
    @ModuleParam(required = true)
    @ModuleReturn
    private Map<String, Object> variables;

    /** JSON化したい場合 */
    @ModuleParam(required = false)
    private String jsonLayout;

    /** 後処理 */
    @ModuleParam(required = false)
    private Map<String, Object> after;

    @Override
    public ModuleResult execute(ModuleContext context) {
        ModuleResult result = new ModuleResult();

        if (StringUtils.isEmpty(jsonLayout)) {
            for (String key : variables.keySet()) {
                // Each variables value must be a Map, or the cast fails; a missing transfer_type
                // becomes the string "null" through String.valueOf.
                Object obj = ParamUtil.getParamValueByType(String.valueOf(((Map) variables.get(key)).get("transfer_type")),
                        ((Map) variables.get(key)).get("transfer_val"), context.getDto());
                result.getReturnData().put(key, obj);
            }
        } else {
            String ret = jsonLayout;
            for (String key : variables.keySet()) {
                Object obj = ParamUtil.getParamValueByType(String.valueOf(((Map) variables.get(key)).get("transfer_type")),
                        ((Map) variables.get(key)).get("transfer_val"), context.getDto());
                // escape文字追加
                String val = "";
                // Lists, maps and string arrays become JSON text, and other values are only
                // escaped with no quotes added, so the layout must quote strings itself. For
                // example, {"name":"NAME"} with NAME resolving to Taro gives {"name":"Taro"}.
                if (obj != null) {
                    if (obj instanceof List) {
                        val = JsonUtil.mapToJson(obj);
                    } else if (obj instanceof Map) {
                        val = JsonUtil.mapToJson(obj);
                    } else if (obj instanceof String[]) {
                        val = JsonUtil.mapToJson(Arrays.asList((String[]) obj));
                    } else {
                        val = EscapeChars.forJSON(obj.toString());
                    }
                } else {
                    val = "null";
                }

                // The key is replaced as plain text across the whole accumulated string, including
                // text inserted by earlier keys, in the map's iteration order.
                ret = StringUtil.replaceAll(ret, key, val);
            }

            Object setValue = null;
            // The original layout's first character picks the parser, so a layout starting with
            // anything else, leading whitespace included, leaves json null while json_str still
            // holds the text.
            if (jsonLayout.startsWith("[")) {
                setValue = JsonUtil.jsonToList(ret);
            } else if (jsonLayout.startsWith("{")) {
                setValue = JsonUtil.jsonToMap(ret);
            }

            result.getReturnData().put("json", setValue);
            result.getReturnData().put("json_str", ret);
        }
        result.setResultCode("set");
        if (after != null) {
            // The after map is looked up by result code, so only its "set" entry can apply; a
            // missing entry leaves the next path and result type unset.
            Map<String, Object> mp = (Map) after.get(result.getResultCode());

            if (mp != null) {
                result.getReturnData().put("after_params", mp.get("params"));
                result.setNextPath((String) mp.get("next_path"));
                result.setResultType((String) mp.get("result_type"));
            }
        }
        return result;
    }

    public Map<String, Object> getVariables() {
        return variables;
    }
    public void setVariables(Map<String, Object> variables) {
        this.variables = variables;
    }
    public String getJsonLayout() {
        return jsonLayout;
    }
    public void setJsonLayout(String jsonLayout) {
        this.jsonLayout = jsonLayout;
    }
    public Map<String, Object> getAfter() {
        return after;
    }
    public void setAfter(Map<String, Object> after) {
        this.after = after;
    }
}
