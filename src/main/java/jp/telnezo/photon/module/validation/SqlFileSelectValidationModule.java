/*
 * Checks a parameter by running a select from an SQL file and comparing the first returned row
 * with expected column values. validate resolves the rule parameters against the action's DTO
 * through ParamUtil and adds the parameter value and a JSON form of getParamMap to the search
 * form. When caching is on, it looks up a boolean keyed by an MD5 of its inputs, and otherwise
 * runs the query through Doma. validateObjectValue joins a string array with commas and hands it
 * to validate. The dto field is assigned by validate and read by generateParamMap, so the helper
 * works only after that assignment.
 */
package jp.telnezo.photon.module.validation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.telnezo.photon.doma.SqlSelectQueryFactory;
import jp.telnezo.photon.dto.ActionDto;
import jp.telnezo.photon.exception.PhotonModuleException;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.util.CryptUtil;
import jp.telnezo.photon.util.JsonUtil;
import jp.telnezo.photon.util.ParamUtil;
import jp.telnezo.photon.util.StringUtil;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.seasar.doma.MapKeyNamingType;
import org.seasar.doma.internal.jdbc.command.MapResultListHandler;
import org.seasar.doma.jdbc.command.SelectCommand;
import org.seasar.doma.jdbc.query.SqlSelectQuery;

public class SqlFileSelectValidationModule extends AbstractValidationModule {

	/**
	 * Reassigned on every validate call; generateParamMap reads it to resolve values.
	 */
	ActionDto dto;

	@Override
	public boolean validate(String paramName, Map<String, Object> ruleParams, String paramValue, ModuleContext context) {
		dto = context.getDto();

		Map<String, Object> searchForm = (Map<String, Object>)ParamUtil.getParamObjectValueByType(ruleParams.get("search_form"), dto);
		String sqlFileDirPath = ParamUtil.getParamStrValueByType(ruleParams.get("sql_file_dir_path"), dto);
		String sqlFilePath = ParamUtil.getParamStrValueByType(ruleParams.get("sql_file_path"), dto);
		Map<String, Object> successMap = generateParamMap(
				(Map<String, Object>)ParamUtil.getParamObjectValueByType(ruleParams.get("condition_map"), dto)
		);

		// Missing file paths or an empty expected-value map fail at once, with no query and no
		// cache entry.
		if (StringUtils.isEmpty(sqlFileDirPath) || StringUtils.isEmpty(sqlFilePath) || MapUtils.isEmpty(successMap)) {
			return false;
		}

		// Each added entry uses the type/val shape with type static.
		searchForm.put("paramValue", new HashMap<String, Object>(){{
			put("type", "static");
			put("val", paramValue);
		}});

		// Empty string when getParamMap has no entries.
		String paramMapStr = !MapUtils.isEmpty(getParamMap()) ? JsonUtil.mapToJson(getParamMap()) : "";
		searchForm.put("paramMapStr", new HashMap<String, Object>(){{
			put("type", "static");
			put("val", paramMapStr);
		}});

		String cacheKey = null;
		if (isCacheable()) {
			// The cache key uses the form's "val" map without paramMapStr and requests, so those
			// two entries never change the key.
			Map<String, Object> searchFormVal = (Map<String, Object>)searchForm.getOrDefault("val", new HashMap<>());
			Map<String, Object> cacheVal = new HashMap<>();
			for (Map.Entry<String, Object> entry : searchFormVal.entrySet()) {
				if (entry.getKey().equals("paramMapStr") || entry.getKey().equals("requests")) {
					continue;
				}
				cacheVal.put(entry.getKey(), entry.getValue());
			}
			Map<String, Object> cacheMap = getResultCacheMap();
			Map<String, Object> keyMap = new HashMap<>();
			keyMap.put("sql_file_dir_path", sqlFileDirPath);
			keyMap.put("sql_file_path", sqlFilePath);
			keyMap.put("search_form", cacheVal);
			keyMap.put("condition_map", successMap);
			keyMap.put("param_value", paramValue);
			// MD5 of the JSON of both paths, the filtered form, the expected map and the value, so
			// calls with equal inputs share one cached result.
			cacheKey = CryptUtil.createMd5Utf(JsonUtil.mapToJson(keyMap));
			Object cachedResult = cacheMap.getOrDefault(cacheKey, null);
			// Stored results are non-null Booleans, so a cached false is returned as readily as a
			// cached true.
			if (cachedResult != null) {
				return (boolean)cachedResult;
			}
		}

		boolean validationResult = true;

		try {
			SqlSelectQuery selectQuery = SqlSelectQueryFactory.newInstance().createSelectQueryFromFile(searchForm, dto, sqlFileDirPath, sqlFilePath);
			selectQuery.prepare();
			SelectCommand<List<Map<String, Object>>> command = new SelectCommand<>(selectQuery, new MapResultListHandler(MapKeyNamingType.NONE));
			List<Map<String, Object>> resultList =  command.execute();

			// Only the first row counts; with no rows the map is empty and every expected key
			// fails.
			Map<String, Object> result = (resultList == null || resultList.size() < 1)
					? new HashMap<>() : resultList.get(0);
			// The row is stored whether or not it matches.
			setValidateResults(result);

			// Every expected entry must be present and equal in string form; the expected value is
			// cast to String, so expected values must resolve to strings.
			for (Map.Entry<String, Object> e : successMap.entrySet()) {
				if (!result.containsKey(e.getKey())) {
					validationResult = false;
				}
				if (!StringUtils.equals(StringUtil.defaultString(result.get(e.getKey())), (String)e.getValue())) {
					validationResult = false;
				}
			}
		}
		catch (PhotonModuleException e) {
			validationResult = false;
		}

		if (isCacheable()) {
			getResultCacheMap().put(cacheKey, validationResult);
		}
		return validationResult;
	}

	/**
	 * A null or empty source gives an empty map, which makes validate return false.
	 */
	private Map<String, Object> generateParamMap(Map<String, Object> src) {
		Map<String, Object> ret = new HashMap<>();
		if (!MapUtils.isEmpty(src)) {
			for (Map.Entry<String, Object> e : src.entrySet()) {
				ret.put(e.getKey(), ParamUtil.getParamObjectValueByType(e.getValue(), dto));
			}
		}

		return ret;
	}

	/**
	 * Example: {"a","b"} becomes "a,b"; a null or empty array becomes "".
	 */
	@Override
	public boolean validateObjectValue(String paramName, Map<String, Object> ruleParams, Object paramValue, ModuleContext context) {
		String strVal = "";
		if (paramValue != null && ((String[])paramValue).length > 0) {
			strVal = String.join(",", (String[])paramValue);
		}

		return validate(paramName, ruleParams, strVal, context);
	}
}
