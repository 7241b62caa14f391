/*
 * Wraps a list of string-keyed maps. valueOf stores the given list reference as is, and the getter
 * substitutes an empty ArrayList when none is set.
 */
package jp.telnezo.photon.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MapListParam {

	/**
	 * パラメータリスト
	 */
	private List<Map<String,Object>> paramList;

	/**
	 * @param paramList
	 * @return MapListParamインスタンス
	 */
	public static MapListParam valueOf(List<Map<String,Object>> paramList){
		MapListParam listParam = new MapListParam();
		listParam.setParamList(paramList);

		return listParam;
	}

	/**
	 * @return paramList
	 */
	public List<Map<String, Object>> getParamList() {

		// The created list is kept in the field, so the getter never returns null and items added
		// through it remain on later calls.
		if(paramList == null){
			paramList = new ArrayList<Map<String,Object>>();
		}

		return paramList;
	}

	/**
	 * @param paramList
	 */
	public void setParamList(List<Map<String, Object>> paramList) {
		this.paramList = paramList;
	}

}
