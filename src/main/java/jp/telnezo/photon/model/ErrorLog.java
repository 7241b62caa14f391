package jp.telnezo.photon.model;

import java.sql.Timestamp;

/**
 * Holder for one error record. errorId and rowNo are primitive int, so an unset value reads as 0,
 * while the unset String fields read as null.
 */
public class ErrorLog {

	/** エラーテーブルシーケンス */
	private int errorId;
	/** エラータイプ */
	private String errorTypeCd;
	/** テナントID */
	private String tenantId;
	/** アプリID */
	private String appId;
	/** アクションID */
	private String actionId;
	/** スケジュールID */
	private String scheduleId;
	/** 行No */
	private int rowNo;
	/** 項目名 */
	private String keyName;
	/** エラーメッセージ */
	private String mesg;
	/** エラー情報(文字列) */
	private String strErrorInfo;
	/** 登録日時 */
	private Timestamp insertDatetime;

	/**
	 * @return エラーテーブルシーケンス
	 */
	public int getErrorId() {
		return errorId;
	}

	/**
	 * @param errorId 設定する エラーテーブルシーケンス
	 */
	public void setErrorId(int errorId) {
		this.errorId = errorId;
	}

	/**
	 * @return エラータイプ
	 */
	public String getErrorTypeCd() {
		return errorTypeCd;
	}

	/**
	 * @param errorTypeCd 設定する エラータイプ
	 */
	public void setErrorTypeCd(String errorTypeCd) {
		this.errorTypeCd = errorTypeCd;
	}

	/**
	 * @return テナントID
	 */
	public String getTenantId() {
		return tenantId;
	}

	/**
	 * @param tenantId 設定する テナントID
	 */
	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	/**
	 * @return アプリID
	 */
	public String getAppId() {
		return appId;
	}

	/**
	 * @param appId 設定する アプリID
	 */
	public void setAppId(String appId) {
		this.appId = appId;
	}

	/**
	 * @return アクションID
	 */
	public String getActionId() {
		return actionId;
	}

	/**
	 * @param actionId 設定する アクションID
	 */
	public void setActionId(String actionId) {
		this.actionId = actionId;
	}

	/**
	 * @return スケジュールID
	 */
	public String getScheduleId() {
		return scheduleId;
	}

	/**
	 * @param scheduleId 設定する スケジュールID
	 */
	public void setScheduleId(String scheduleId) {
		this.scheduleId = scheduleId;
	}

	/**
	 * @return 行No
	 */
	public int getRowNo() {
		return rowNo;
	}

	/**
	 * @param rowNo 設定する 行No
	 */
	public void setRowNo(int rowNo) {
		this.rowNo = rowNo;
	}

	/**
	 * @return エラーメッセージ
	 */
	public String getMesg() {
		return mesg;
	}

	/**
	 * @param mesg 設定する エラーメッセージ
	 */
	public void setMesg(String mesg) {
		this.mesg = mesg;
	}

	/**
	 * @return 登録日時
	 */
	public Timestamp getInsertDatetime() {
		return insertDatetime;
	}

	/**
	 * @param insertDatetime 設定する 登録日時
	 */
	public void setInsertDatetime(Timestamp insertDatetime) {
		// The same Timestamp instance is stored and returned, so a change made through one
		// reference is seen by every holder.
		this.insertDatetime = insertDatetime;
	}

	/**
	 * @return エラー情報(文字列)
	 */
	public String getStrErrorInfo() {
		return strErrorInfo;
	}

	/**
	 * @param strErrorInfo 設定する エラー情報(文字列)
	 */
	public void setStrErrorInfo(String strErrorInfo) {
		this.strErrorInfo = strErrorInfo;
	}

	/**
	 * @return keyName
	 */
	public String getKeyName() {
		return keyName;
	}

	/**
	 * @param keyName セットする keyName
	 */
	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}

}
