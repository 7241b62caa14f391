package jp.telnezo.photon.module.validation;

import java.util.Map;

import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;

/**
 * 検証モジュールの基底クラス（issue 7 が FormValidator/SingleValidator のために置いた仮の版。issue 4 の版があればそちらを使う）
 */
public abstract class AbstractValidationModule implements PhotonModule {

    private String paramName;
    private String paramValue;
    private Object paramRawValue;
    private Map<String, Object> paramMap;
    private Map<String, Object> actionParams;
    private Map<String, Object> ruleParams;
    private boolean cacheable;
    private Map<String, Object> resultCacheMap;

    /**
     * 文字列値を検証する
     */
    public abstract boolean validate(String paramName, Map<String, Object> ruleParams, String paramValue, ModuleContext context);

    /**
     * 文字列以外の値を検証する
     */
    public boolean validateObjectValue(String paramName, Map<String, Object> ruleParams, Object paramValue, ModuleContext context) {
        return validate(paramName, ruleParams, paramValue == null ? null : String.valueOf(paramValue), context);
    }

    @Override
    public ModuleResult execute(ModuleContext context) {
        ModuleResult result = new ModuleResult();
        boolean ok = paramRawValue != null ? validateObjectValue(paramName, ruleParams, paramRawValue, context)
                : validate(paramName, ruleParams, paramValue, context);
        if (!ok) {
            result.setResultType("error");
        }
        return result;
    }

    public String getParamValue() {
        return paramValue;
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    public void setParamValue(String paramValue) {
        this.paramValue = paramValue;
    }

    public void setParamRawValue(Object paramRawValue) {
        this.paramRawValue = paramRawValue;
    }

    public void setParamMap(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }

    public void setActionParams(Map<String, Object> actionParams) {
        this.actionParams = actionParams;
    }

    public void setRuleParams(Map<String, Object> ruleParams) {
        this.ruleParams = ruleParams;
    }

    public void setCacheable(boolean cacheable) {
        this.cacheable = cacheable;
    }

    public Map<String, Object> getResultCacheMap() {
        return resultCacheMap;
    }

    public void setResultCacheMap(Map<String, Object> resultCacheMap) {
        this.resultCacheMap = resultCacheMap;
    }
}
