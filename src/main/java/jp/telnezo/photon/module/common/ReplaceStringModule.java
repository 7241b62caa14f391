/*
 * Replaces numbered markers such as %%%1%%% in nested strings, lists and maps with values resolved
 * from the request DTO. Each entry of input supplies a base structure and a replace list;
 * makeReplaceList resolves the list to strings, and replaceProc walks the base, rewriting map
 * keys, map values, list elements and strings. The results keep the input's key order and are
 * returned under "returns".
 */
package jp.telnezo.photon.module.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import jp.telnezo.photon.annotation.ModuleParam;
import jp.telnezo.photon.dto.ActionDto;
import jp.telnezo.photon.exception.PhotonModuleException;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;
import jp.telnezo.photon.util.ParamUtil;
import jp.telnezo.photon.util.StringUtil;

/**
 * 文字列置換<br>
 *
 *
 */
public class ReplaceStringModule implements PhotonModule {

    /**
     * Each value is a map with "base" (a string, list or map) and "replace" (a list of items with
     * "type" and "val").
     */
    @ModuleParam(required = true)
    private Map<String, Object> input;

    private ActionDto dto;

    /**
     * Marker n is %%%n%%%, filled by the n-th replace value counting from 1.
     */
    private static final String MARKER_FRONT = "%%%";
    private static final String MARKER_REAR = "%%%";

    private static final class InputParams {
        private static final String BASE = "base";
        private static final String REPLACE = "replace";
    }

    private static final class ReplaceParams {
        private static final String TYPE = "type";
        private static final String VAL = "val";
    }

    private static final class ReplaceType {
        private static final String DTO = "dto";
        private static final String DTO_REF = "dto_ref"; // 参照型
    }

    @Override
    public ModuleResult execute(ModuleContext context) throws PhotonModuleException {
        // Stored for makeReplaceList, which resolves replace values against this DTO.
        dto = context.getDto();

        ModuleResult result = new ModuleResult();

        Map<String, Object> valMap = new LinkedHashMap<>();

        for (Map.Entry<String, Object> e : this.input.entrySet()) {
            Object value = getReplacedObj((Map<String, Object>) e.getValue());
            valMap.put(e.getKey(), value);
        }

        // 結果の戻り値
        result.getReturnData().put("returns", valMap);

        return result;
    }

    private Object getReplacedObj(Map<String, Object> map) {
        List<String> replace = makeReplaceList((List<Map<String, String>>) map.get(InputParams.REPLACE));
        return replaceProc(map.get(InputParams.BASE), replace);
    }

    private List<String> makeReplaceList(List<Map<String, String>> list) {
        List<String> ret = new ArrayList<>();

        for (Map<String, String> item : list) {
            String type = item.get(ReplaceParams.TYPE);
            // A dto_ref item is first looked up as a dto item, and the text found is then looked
            // up as dto again to give the final value.
            boolean isRef = ReplaceType.DTO_REF.equals(type);
            if (isRef) {
                type = ReplaceType.DTO;
            }
            String val = StringUtil.defaultString(ParamUtil.getParamValueByType(type, item.get(ReplaceParams.VAL), dto));
            if (isRef && val != null) {
                val = StringUtil.defaultString(ParamUtil.getParamValueByType(ReplaceType.DTO, val, dto));
            }
            // A null value becomes an empty string, so its marker is removed.
            ret.add(val != null ? val : "");
        }

        return ret;
    }

    private Object replaceProc(Object src, List<String> replace) {
        if (src instanceof List) {
            List<Object> list = (List<Object>) src;
            List<Object> ret = new ArrayList<Object>();
            for (Object o : list) {
                ret.add(replaceProc(o, replace));
            }
            return ret;
        } else if (src instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) src;
            Map<String, Object> ret = new LinkedHashMap<String, Object>();
            for (Map.Entry<String, Object> e : map.entrySet()) {
                String key = e.getKey();
                key = replaceAllMarker(key, replace);
                ret.put(key, replaceProc(e.getValue(), replace));
            }
            return ret;
        } else {
            // Anything that is not a List or a Map is cast to String, so other leaf types throw
            // ClassCastException.
            return replaceAllMarker((String) src, replace);
        }
    }

    /**
     * Markerの置換
     * @param src
     * @param replace
     * @return
     */
    private String replaceAllMarker(String src, List<String> replace) {
        String ret = src;

        for (int i = 0; i < replace.size(); i++) {
            // Markers are replaced in the order 1, 2 and so on, and %%%1%%% does not match inside
            // %%%10%%%. quoteReplacement keeps $ and \ in values literal. A value that itself
            // contains a later marker is replaced again.
            ret = ret.replaceAll(MARKER_FRONT + Integer.toString(i+1) + MARKER_REAR, Matcher.quoteReplacement(replace.get(i)));
        }
        return ret;
    }

    public Map<String, Object> getInput() {
        return this.input;
    }

    public void setInput(Map<String, Object> input) {
        this.input = input;
    }
}
