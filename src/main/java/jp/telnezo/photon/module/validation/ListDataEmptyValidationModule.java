/*
 * Returns true only when the list resolved from the "list" rule parameter against the action DTO
 * is null or has no elements. The checked field's own value is not used.
 */
package jp.telnezo.photon.module.validation;

import java.util.List;
import java.util.Map;

import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.util.ParamUtil;

import org.apache.commons.collections.CollectionUtils;

public class ListDataEmptyValidationModule extends AbstractValidationModule {

	@Override
	public boolean validate(String paramName, Map<String, Object> ruleParams, String paramValue, ModuleContext context) {
		// チェック対象リスト取得
		List<?> list = (List<?>) ParamUtil.getParamObjectValueByType(ruleParams.get("list"), context.getDto());
		return CollectionUtils.isEmpty(list);
	}
}
