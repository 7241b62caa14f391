package jp.telnezo.photon.model;

import java.io.Serializable;

/**
 * All card fields are Strings, so leading zeros such as month "05" are kept.
 */
public class CreditInput implements Serializable {

	/**
	 * Keep this value fixed; changing it makes earlier serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = -3489960642166163466L;

	//カード番号
	private String number;
	//制限月
	private String limitMonth;
	//制限年
	private String limitYear;
	//セキュリティーコード
	private String securityCd;

	/**
	 * @return number
	 */
	public String getNumber() {
		return number;
	}
	/**
	 * @param number セットする number
	 */
	public void setNumber(String number) {
		this.number = number;
	}
	/**
	 * @return limitMonth
	 */
	public String getLimitMonth() {
		return limitMonth;
	}
	/**
	 * @param limitMonth セットする limitMonth
	 */
	public void setLimitMonth(String limitMonth) {
		this.limitMonth = limitMonth;
	}
	/**
	 * @return limitYear
	 */
	public String getLimitYear() {
		return limitYear;
	}
	/**
	 * @param limitYear セットする limitYear
	 */
	public void setLimitYear(String limitYear) {
		this.limitYear = limitYear;
	}
	/**
	 * @return securityCd
	 */
	public String getSecurityCd() {
		return securityCd;
	}
	/**
	 * @param securityCd セットする securityCd
	 */
	public void setSecurityCd(String securityCd) {
		this.securityCd = securityCd;
	}




}
