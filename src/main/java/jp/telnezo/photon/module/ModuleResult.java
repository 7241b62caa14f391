/*
 * Carries what one module run returns: data to hand back, messages grouped by kind, a result code
 * that selects the after event, a flow type, and a next path. The flow type starts as "continue",
 * and the two maps start empty and non-null, so a module only sets what it changes.
 */
package jp.telnezo.photon.module;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * モジュールの実行結果
 */
public class ModuleResult {

    /** 返却データ */
    private Map<String, Object> returnData = new LinkedHashMap<>();

    /** メッセージ(種別 → ActionDtoMessage のリスト) */
    private Map<String, Object> messages = new LinkedHashMap<>();

    /** 結果コード(after イベントのキー) */
    private String resultCode;

    /** 結果種別 continue / break / redirect / forward */
    private String resultType = "continue";

    /** 次のパス */
    private String nextPath;

    /**
     * There is no setter, so modules add their output to this live map.
     */
    public Map<String, Object> getReturnData() {
        return returnData;
    }

    public Map<String, Object> getMessages() {
        return messages;
    }

    /**
     * This replaces the whole messages map, and a null can be stored here.
     */
    public void setMessages(Map<String, Object> messages) {
        this.messages = messages;
    }

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    /**
     * This returns "continue" unless a module sets break, redirect or forward.
     */
    public String getResultType() {
        return resultType;
    }

    public void setResultType(String resultType) {
        this.resultType = resultType;
    }

    public String getNextPath() {
        return nextPath;
    }

    public void setNextPath(String nextPath) {
        this.nextPath = nextPath;
    }
}
