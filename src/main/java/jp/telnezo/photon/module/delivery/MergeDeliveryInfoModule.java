/*
 * Inserts or updates one row of the userdelivery edit table from a delivery record passed in as
 * module parameters. execute runs the helpers in a fixed order because each reads fields set by
 * the one before. Key columns are picked from columnInfo, and the insert/update mode and the need
 * for key generation are derived from them. The delivery name is then split into two byte-limited
 * parts in a working copy. The finished row is sent as JSON through JsonDataDao inside a Doma
 * transaction, and the result carries the configured success or failure value plus, on success,
 * the first key column's generated value.
 */
package jp.telnezo.photon.module.delivery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.telnezo.photon.annotation.DefaultParamSetting;
import jp.telnezo.photon.annotation.ModuleParam;
import jp.telnezo.photon.dao.DomaConfig;
import jp.telnezo.photon.dao.JsonDataDao;
import jp.telnezo.photon.dao.JsonDataDaoImpl;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;
import jp.telnezo.photon.util.JsonUtil;
import jp.telnezo.photon.util.StringUtil;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.postgresql.util.PGobject;
import org.seasar.doma.jdbc.tx.TransactionManager;

/**
 * 納品先情報マージ処理モジュール。
 * <p>
 * 送信された納品先情報をユーザ別納品先テーブルに登録または更新する。
 * </p>
 *
 * @see jp.telnezo.photon.module.PhotonModule
 */
public class MergeDeliveryInfoModule implements PhotonModule {

	/** 共通部分 */
	@ModuleParam(required = true)
	private Map<String, Object> common;
	/** テナントID */
	@ModuleParam(required = true)
	private String tenantId;
	/** ユーザコード */
	@ModuleParam(required = true)
	private String userCd;
	/** カラム情報 */
	@ModuleParam(required = true)
	private List<Map<String, Object>> columnInfo;
	/** 配送先情報 */
	@ModuleParam(required = true)
	private Map<String, Object> deliveryInfo;
	/** 登録ユーザ */
	@ModuleParam(required = false)
	@DefaultParamSetting(transferType = "static", transferVal = "")
	private String userChargeName;
	/** 正常時戻り値 */
	@ModuleParam(required = false)
	@DefaultParamSetting(transferType = "static", transferVal="success")
	private Object successRetValue;
	/** 異常時戻り値 */
	@ModuleParam(required = false)
	@DefaultParamSetting(transferType = "static", transferVal="failed")
	private Object failedRetValue;

	/** データアクセスオブジェクト */
	private JsonDataDao dao;
	/** 編集対象テーブルコード */
	private String editTableCd;
	/** キーカラム情報 */
	private List<Map<String, Object>> keyInfo;
	/** 新規登録フラグ */
	private boolean isNewRegist = true;
	/** キー値生成フラグ */
	private boolean isKeyValueGenerate = false;
	/** 外部パラメタ展開用ワークデータ */
	private Map<String, Object> workDeliveryInfo;
	/** 生成された値 */
	private String generatedValue;

	/* (非 Javadoc)
	 * @see jp.telnezo.photon.module.PhotonModule#execute(jp.telnezo.photon.module.ModuleContext)
	 */
	@Override
	public ModuleResult execute(ModuleContext context) {
		this.editTableCd = "userdelivery";
		// Work on a copy so the name split can add user_delivery_name1/2 without touching
		// deliveryInfo; setProcessMode still reads the original map.
		this.workDeliveryInfo = new HashMap<String, Object>(this.deliveryInfo);
		// keyInfo must be filled before the next two calls, which only iterate over it.
		this.getKeyInfo();
		this.setProcessMode();
		this.setIsKeyValueGenerate();
		this.setSplittedName();
		// 0 on success, -1 when the DAO reports a nonzero ret.
		int retCd = this.registDeliveryInfo();
		ModuleResult result = new ModuleResult();

		if(retCd == 0) {
			result.setResultCode("success");
			result.getReturnData().put("result_code", this.getSuccessRetValue());
			// Stays null unless the DAO returned generated_val as a jsonb PGobject holding the
			// first key column.
			result.getReturnData().put("generated_value", this.generatedValue);
		}
		else {
			result.setResultCode("failed");
			result.getReturnData().put("result_code", this.getFailedRetValue());
		}
		return result;
	}

	/**
	 * 指定のパスに相当する値を取得する（値はStringのみ）
	 * <p>パスは「１．２．３」のように「.」で連結したものとする。</p>
	 * @param mp 取得元Map
	 * @param path 取得パス
	 * @return 指定のパスに相当する値
	 */
	private String getStrValueFromMapByKeyPath(Map<String, Object> mp, String path) {
		// A non-String value at the path makes this cast throw ClassCastException; a missing one
		// yields null.
		return (String) this.getValueFromMapByKeyPath(mp, path);
	}

	/**
	 * 指定のパスに相当する値を取得する（値の型はなんでもよい）
	 * <p>パスは「１．２．３」のように「.」で連結したものとする。</p>
	 * @param mp 取得元Map
	 * @param path 取得パス
	 * @return 指定のパスに相当する値
	 */
	private Object getValueFromMapByKeyPath(Map<String, Object> mp, String path) {
		// A null or empty map or path gives null rather than an exception.
		if(MapUtils.isEmpty(mp) || StringUtils.isEmpty(path)) {
			return null;
		}
		Map<String, Object> workMap = new HashMap<String, Object>(mp);
		// Every segment but the last must name a nested Map to descend into, and the value under
		// the last segment is returned. For soft_const.text_length_max the loop takes
		// mp.get("soft_const") and then its text_length_max. A missing intermediate map sets
		// workMap to null, and the next segment returns null; a non-Map intermediate throws
		// ClassCastException.
		String[] items = StringUtils.split(path, '.');
		String lastKey = items[items.length-1];
		Object value = null;

		// パスに沿ってMapを降下する
		for(String item : items) {
			if(workMap == null) {
				return null;
			}
			if(item.equals(lastKey)) {
				value = workMap.get(lastKey);
			} else {
				workMap = (Map<String, Object>) workMap.get(item);
			}
		}
		return value;
	}

	/**
	 * キーカラム情報を取得する
	 */
	private void getKeyInfo() {
		this.keyInfo = new ArrayList<Map<String, Object>>();
		for(Map<String, Object> column : this.columnInfo) {
			// Every column must carry an Integer key_no, since null fails when unboxed here. Key
			// columns keep columnInfo order, so the first key column is the earliest in the list,
			// not the one with the lowest key_no.
			Integer keyNo = (Integer) column.get("key_no");
			if(keyNo > 0) {
				this.keyInfo.add(column);
			}
		}
	}

	/**
	 * 登録処理か更新処理かを判断する。
	 */
	private void setProcessMode() {
		// A single non-empty key value in deliveryInfo switches to update; the row is inserted
		// only when every key value is missing or empty.
		for(Map<String, Object> keyColumn : this.keyInfo) {
			String val = (String) this.deliveryInfo.get((String) keyColumn.get("col_cd"));
			if(!StringUtils.isEmpty(val)) {
				this.isNewRegist = false;
				break;
			}
		}
	}

	/**
	 * キー値自動生成フラグを設定する。
	 */
	private void setIsKeyValueGenerate() {
		for(Map<String, Object> keyColumn : this.keyInfo) {
			// A key column whose definition has a non-empty soft_const.etcol_autonum_use_sequence
			// turns generation on; it matters only for new rows, as registDeliveryInfo checks
			// isNewRegist first.
			if(!StringUtils.isEmpty(this.getStrValueFromMapByKeyPath(keyColumn, "soft_const.etcol_autonum_use_sequence"))) {
				this.isKeyValueGenerate = true;
				break;
			}
		}
	}

	/**
	 * カラム定義マスタの情報リストから指定カラムに相当する部分のみを抽出する。
	 * @param colCd カラム
	 * @return カラムコードが colCd であるカラム定義情報
	 */
	private Map<String, Object> getSpecifiedColumnDefinition(String colCd) {
		// Returns the first definition whose col_cd matches, or null; colCd must not be null.
		for(Map<String, Object> column : this.columnInfo) {
			if(colCd.equals((String) column.get("col_cd"))) {
				return column;
			}
		}
		return null;
	}

	/**
	 * 納品先名称を最大バイト長で分割し、名称1と名称2に設定する。
	 */
	private void setSplittedName() {
		String userDeliveryName = (String) this.workDeliveryInfo.get("user_delivery_name");
		// Read before the empty check, so columnInfo must hold user_delivery_name1 with an integer
		// soft_const.text_length_max even when no name is sent; a missing definition or value
		// gives null, and unboxing it to int throws NullPointerException.
		int userDeliveryNameLength = (int) this.getValueFromMapByKeyPath(this.getSpecifiedColumnDefinition("user_delivery_name1"), "soft_const.text_length_max");

		// With no name, any user_delivery_name1/2 the caller sent stay in the work map as given.
		if(!StringUtils.isEmpty(userDeliveryName)) {
			// Splits by byte length in the Windows-31J encoding; the first piece becomes name1 and
			// the second name2, or "" when the name fits. Only these two pieces are stored.
			String[] name = StringUtil.lengthSplitBytes(userDeliveryName, userDeliveryNameLength, "Windows-31J");
			this.workDeliveryInfo.put("user_delivery_name1", name[0]);
			this.workDeliveryInfo.put("user_delivery_name2", name.length >= 2 ? name[1] : "");
		}
	}

	/**
	 * 納品先情報を登録する。
	 * @return 0：成功、-1：失敗
	 */
	private int registDeliveryInfo() {
		String data = JsonUtil.mapToJson(this.generateValueMap());
		TransactionManager tm = DomaConfig.singleton().getTransactionManager();
		this.dao = new JsonDataDaoImpl();
		// required joins a running transaction or starts a new one, and returns the lambda's
		// value, 0 or -1.
		return tm.required(() -> {
			Map<String, Object> ret = null;
			if(this.isNewRegist) {
				if(this.isKeyValueGenerate) {
					// Used only for new rows whose key column has a sequence setting, so that the
					// DAO produces the key value.
					ret = this.dao.insertEditTableDataUsingScreenItemDefinitionFile(this.tenantId, this.editTableCd, this.userChargeName, data, "納品先コード", 7);
				}
				else {
					ret = this.dao.insertEditTableData(this.tenantId, this.editTableCd, this.userChargeName, data);
				}
			}
			else {
				ret = this.dao.updateEditTableData(this.tenantId, this.editTableCd, this.userChargeName, data);
			}
			// The DAO result must contain an Integer ret, since a null ret fails when unboxed at
			// the check below.
			Integer retVal = (Integer) ret.get("ret");
			if(ret.get("generated_val") != null) {
				Object genVal = ret.get("generated_val");
				// Only a PGobject of type jsonb is parsed; any other generated_val is ignored.
				if(PGobject.class.equals(genVal.getClass())) {
					if("jsonb".equals(((PGobject) genVal).getType().toLowerCase())) {
						PGobject pgVal = (PGobject)genVal;
						Map<String, Object> generatedValues = JsonUtil.jsonToMap(pgVal.getValue());
						// 先頭のキーカラムの生成値のみを取得する
						for(Map<String, Object> key : this.keyInfo) {
							this.generatedValue = (String) generatedValues.get((String) key.get("col_cd"));
							break;
						}
					}
				}
			}
			// generatedValue is set even on failure, but execute returns it only on success.
			if(retVal != 0) {
				return -1;
			}
			return 0;
		});
	}

	/**
	 * DB登録用のMapを生成して返す。
	 * @return DB登録用のMap
	 */
	private Map<String, Object> generateValueMap() {
		// Only columns listed in columnInfo and present in the work map are copied, so extra keys
		// in deliveryInfo are dropped.
		Map<String, Object> ret = new HashMap<String, Object>();
		for(Map<String, Object> column : this.columnInfo) {
			String key = (String) column.get("col_cd");
			if(this.workDeliveryInfo.containsKey(key)) {
				ret.put(key, this.workDeliveryInfo.get(key));
			}
		}
		// The fixed fields are put after the copy, so they overwrite any incoming values for
		// user_cd, charge_name, mail, remarks1-3, delete_flg and web_div.
		ret.put("user_cd", this.userCd);
		ret.put("charge_name", "");
		ret.put("mail", "");
		ret.put("remarks1", "");
		ret.put("remarks2", "");
		ret.put("remarks3", "");
		ret.put("delete_flg", "0");
		ret.put("web_div", "1");
		// ao_flg is sent only for new rows; an update carries no ao_flg.
		if(this.isNewRegist) {
			ret.put("ao_flg", "0");
		}
		return ret;
	}

	public Map<String, Object> getCommon() {
		return common;
	}

	public void setCommon(Map<String, Object> common) {
		this.common = common;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getUserCd() {
		return userCd;
	}

	public void setUserCd(String userCd) {
		this.userCd = userCd;
	}

	public List<Map<String, Object>> getColumnInfo() {
		return columnInfo;
	}

	public void setColumnInfo(List<Map<String, Object>> columnInfo) {
		this.columnInfo = columnInfo;
	}

	public Map<String, Object> getDeliveryInfo() {
		return deliveryInfo;
	}

	public void setDeliveryInfo(Map<String, Object> deliveryInfo) {
		this.deliveryInfo = deliveryInfo;
	}

	public String getUserChargeName() {
		return userChargeName;
	}

	public void setUserChargeName(String userChargeName) {
		this.userChargeName = userChargeName;
	}

	public Object getSuccessRetValue() {
		return successRetValue;
	}

	public void setSuccessRetValue(Object successRetValue) {
		this.successRetValue = successRetValue;
	}

	public Object getFailedRetValue() {
		return failedRetValue;
	}

	public void setFailedRetValue(Object failedRetValue) {
		this.failedRetValue = failedRetValue;
	}


}
