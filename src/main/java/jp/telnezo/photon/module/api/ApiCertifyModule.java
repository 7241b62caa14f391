/*
 * Loads settings for four tenant tables into the result, grouped by table, and sets a stock
 * display flag that depends on login state. It then checks a request signature. The raw parameter
 * names are sorted, joined as name=value pairs with "&" while leaving out "signing", and followed
 * by the tenant's authentication key. The MD5 of that text must equal the "signing" parameter.
 * Each helper runs a single DAO query inside a required transaction.
 */
package jp.telnezo.photon.module.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.telnezo.photon.annotation.ModuleVersion;
import jp.telnezo.photon.dao.DomaConfig;
import jp.telnezo.photon.dao.JsonDataDao;
import jp.telnezo.photon.dao.JsonDataDaoImpl;
import jp.telnezo.photon.dao.MetaObjectDao;
import jp.telnezo.photon.dao.MetaObjectDaoImpl;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;
import jp.telnezo.photon.util.CryptUtil;
import jp.telnezo.photon.util.JsonUtil;
import jp.telnezo.photon.util.ParamUtil;

import org.postgresql.util.PGobject;
import org.seasar.doma.jdbc.tx.TransactionManager;

/**
 * API共通の認証処理
 * 
 * @version 1.0.0
 *
 */
@ModuleVersion("1.0.0")
public class ApiCertifyModule implements PhotonModule {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ModuleResult execute(ModuleContext context) {

		ModuleResult result = new ModuleResult();

		//共通処理
		List<String> targetTables = Arrays.asList("systemsetting", "mesg", "aladdinsetting", "label");
		// Rows of tables listed here have their JSON fields merged straight into the table map
		// instead of being stored under a key-column value.
		List<String> horizontalTables = Arrays.asList("label");
		// Maps each edit_table_cd to the name of its key column.
		Map<String, String> keyColumnMap = getKeyColumns(context.getDto().getTenantId(), targetTables);
		List<Map<String, Object>> settings = getSettings(context.getDto().getTenantId(), targetTables);
		String editTableCd = null;
		Map<String, Object> tableSetting = null;
		Map<String, Object> jsonValue = null;
		for (Map<String, Object> setting : settings) {
			editTableCd = (String) setting.get("edit_table_cd");
			// A map already built for the same table is reused, so several rows of one table
			// collect in one map.
			tableSetting = result.getReturnData().containsKey(editTableCd) ? (Map<String, Object>) result.getReturnData().get(editTableCd) : new LinkedHashMap<>();
			jsonValue = JsonUtil.jsonToMap(((PGobject) setting.get("val")).getValue());
			if (horizontalTables.contains(editTableCd)) {
				for (Map.Entry<String, Object> row : jsonValue.entrySet()) {
					// For horizontal tables, a later row overwrites an earlier field of the same
					// name.
					tableSetting.put(row.getKey(), row.getValue());
				}
			} else {
				// For example, a row {"code":"E01",...} whose key column is "code" is stored under
				// "E01"; a missing key becomes "null", and rows with equal keys overwrite one
				// another.
				tableSetting.put(String.valueOf(jsonValue.get(keyColumnMap.get(editTableCd))), jsonValue);
			}
			result.getReturnData().put(editTableCd, tableSetting);
		}
		// 在庫表示判定
		Map<String, Object> settingParams = (Map<String, Object>) result.getReturnData().get("systemsetting");
		boolean is_user_logged_in = false;
		// The user counts as logged out when the DTO has no "auth.is_logged_in" entry.
		if (context.getDto().containsKey("auth.is_logged_in")) {
			is_user_logged_in = (Boolean) context.getDto().get("auth.is_logged_in");
		}
		// Logged-in users get the systemsetting stockDispFlg value and other users get
		// noLoginStockDispFlg; the choice replaces stockDispFlg as a string.
		String stockDispFlg = is_user_logged_in ? String.valueOf(settingParams.get("stockDispFlg")) :  String.valueOf(settingParams.get("noLoginStockDispFlg"));
		settingParams.put("stockDispFlg", stockDispFlg);
		result.getReturnData().put("systemsetting", settingParams);     //API共通：（１）

		//認証処理
		// 1.認証キー取得
		String SYSTEM_SETTING_ID = "authenticationKey";
		String SYSTEM_SETTING_VALUE_CALAM = "note";
	    String MD5_SPLITER_STR = "signing";
		List<Map<String, Object>> systemSettingValDataList = getSystemSettingValData(context.getDto().getTenantId(), SYSTEM_SETTING_ID);
		List<Map<String, Object>> systemSettingDataList = new ArrayList<Map<String, Object>>();
		Map<String, Object>jsonValueMap = null;
		for (Map<String, Object> systemSettingValDataMap : systemSettingValDataList) {
			jsonValueMap = JsonUtil.jsonToMap(((PGobject) systemSettingValDataMap.get("val")).getValue());
			systemSettingDataList.add(jsonValueMap);
        }
        // 取得したシステム設定値を判定
    	if(systemSettingDataList.size() != 1) {
    		result.setResultCode("error_systemSetting_data");
			result.setResultType("break");
			result.setNextPath((String) context.getDto().getAction().get("url_root") + "/");
			return result;
    	}

    	// The key is the "note" field of that row's JSON.
    	String apiAuthenticationKey = (String)systemSettingDataList.get(0).get(SYSTEM_SETTING_VALUE_CALAM);
    	// 2.リクエストパラメータ取得
		Map<String, Object> parameters = context.getDto().getRawParams();
    	Map<String, String> paramMap = new HashMap<>();
    	for (String keyString : parameters.keySet()) {
    		// Each value is resolved through ParamUtil as type "param" and cast to String.
    		paramMap.put(keyString, (String)ParamUtil.getParamValueByType("param", keyString, context.getDto()));
		}
    		 List<String> keylist= new ArrayList<String>(paramMap.keySet());
    		 // keyを昇順にソート
    		 Collections.sort(keylist, new Comparator<String>() {
    		     public int compare(String o1, String o2) {
    		         // String.compareTo gives lexicographic order by UTF-16 code units, which
    		         // fixes the order in which the signed text is built.
    		         return o1.compareTo(o2);
    		     }
    		 });
    		// keylist is never null; with no raw parameters this block is skipped and the result
    		// holds only the settings data, with no code, type or path.
    		if (keylist != null && keylist.size() != 0) {
    			StringBuffer requestParamBuffer = new StringBuffer();
    	        for (String keyString : keylist) {
    	        	// The signature parameter is left out of the text it signs.
    	        	if(!MD5_SPLITER_STR.equals(keyString)) {
    	        		requestParamBuffer.append(keyString + "=" + paramMap.get(keyString) + "&");
    	        	}
    	        }
    	        String requestParam = new String();
    	        if(requestParamBuffer.length() != 0){
    	        	// For example, the parameters a=1, b=2 and signing=x yield "a=1&b=2".
    	        	requestParam = requestParamBuffer.substring(0,requestParamBuffer.length() - 1); // 最後の"&"を除去
    	        }
    	        // 3.リクエストパラメータ取得
    	        String paramMd5Value =  context.getDto().getParams().getSingleValueParams().get("signing");
    	        // 認証キーとリクエストパラメータの連結文の暗号化
    	        String confMd5Value = CryptUtil.createMd5Utf(requestParam + apiAuthenticationKey);
    	        // A missing, empty or differing signature ends processing with
    	        // error_authentication.
    	        if (paramMd5Value == null || "".equals(paramMd5Value) || !confMd5Value.equals(paramMd5Value)){
    	        	result.setResultCode("error_authentication");
	    			result.setResultType("break");
	    			result.setNextPath((String) context.getDto().getAction().get("url_root") + "/");
    	        }else{
            	    // Both branches set the same next path; only the result code and type differ.
            	    result.setResultCode("success");
	    			result.setResultType("continue");
	    			result.setNextPath((String) context.getDto().getAction().get("url_root") + "/");
    	        }
    		}
		return result;
	}

	/**
	 *
	 * システム設定値を取得します。
	 *
	 * @param tenantId テナントID
	 * @param systemSettingId システム設定ID
	 * @return システム設定値のレコード
	 */
	protected List<Map<String, Object>> getSystemSettingValData(String tenantId, String systemSettingId) {
		TransactionManager tm = DomaConfig.singleton().getTransactionManager();
		JsonDataDao dao = new JsonDataDaoImpl();

		return tm.required(() -> {
			return dao.selectSystemSettingValData(tenantId, systemSettingId);
		});
	}
	/**
	 *
	 * テーブルのキー列を取得します。
	 *
	 * @param tenantId テナントID
	 * @param targetTables 対象テーブル
	 * @return テーブルコードとキー列のマップ
	 */
	protected Map<String, String> getKeyColumns(String tenantId, List<String> targetTables) {
		TransactionManager tm = DomaConfig.singleton().getTransactionManager();
		MetaObjectDao metaDao = new MetaObjectDaoImpl();

		List<Map<String, Object>> keyColumns = tm.required(() -> {
			return metaDao.selectTableKeyColumns(tenantId, targetTables);
		});

		Map<String, String> keyColumnMap = new HashMap<>();
		for(Map<String, Object> keyColumn : keyColumns) {
			// A later row for the same table overwrites an earlier key column.
			keyColumnMap.put((String)keyColumn.get("edit_table_cd"), (String)keyColumn.get("key_column"));
		}
		return keyColumnMap;
	}

	/**
	 *
	 * テーブル情報・レコード情報を取得します。
	 *
	 * @param tenantId テナントID
	 * @param targetTables 対象テーブル
	 * @return 設定レコード
	 */
	protected List<Map<String, Object>> getSettings(String tenantId, List<String> targetTables) {
		TransactionManager tm = DomaConfig.singleton().getTransactionManager();
		JsonDataDao dao = new JsonDataDaoImpl();

		return tm.required(() -> {
			return dao.selectSettings(tenantId, targetTables);
		});
	}

}
