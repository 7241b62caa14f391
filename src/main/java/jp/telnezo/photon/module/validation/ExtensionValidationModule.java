/*
 * Accepts a value whose lowercased form ends with an entry of the "list" rule parameter, which is
 * resolved through ParamUtil against the context DTO. A missing or empty list always fails.
 */
package jp.telnezo.photon.module.validation;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.util.ParamUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 拡張子をチェックするバリデーションモジュール
 */
public class ExtensionValidationModule extends AbstractValidationModule {


    @SuppressWarnings("unchecked")
    @Override
    public boolean validate(String paramName, Map<String, Object> ruleParams, String paramValue, ModuleContext context) {
        List<String> list = (List<String>) ParamUtil.getParamObjectValueByType(ruleParams.get("list"), context.getDto());
        boolean ret = false;
        if(!CollectionUtils.isEmpty(list)) {
            for(String extension : list) {
            	// Only the value is lowercased, so "A.PDF" matches the entry ".pdf", but an entry
            	// ".PDF" can never match.
            	if(paramValue.toLowerCase().endsWith(extension)) {
            		ret = true;
            		break;
            	}
            }
        }
        return ret;
    }
}
