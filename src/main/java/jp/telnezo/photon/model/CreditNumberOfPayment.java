/*
 * Holds one credit payment-count option: its code, its display name and a sort number. valueOf
 * builds it from a map keyed by snake_case column names.
 */
package jp.telnezo.photon.model;

import java.util.Map;

import jp.telnezo.photon.util.StringUtil;

public class CreditNumberOfPayment {

	/**
	 * クレジット支払回数コード
	 */
	private String numberOfPaymentCd;
	/**
	 * クレジット支払回数名
	 */
	private String numberOfPaymentName;
	/**
	 * ソート順
	 */
	private Integer sortNo;

	/**
	 * @return numberOfPaymentCd
	 */
	public String getNumberOfPaymentCd() {
		return numberOfPaymentCd;
	}
	/**
	 * @param numberOfPaymentCd セットする numberOfPaymentCd
	 */
	public void setNumberOfPaymentCd(String numberOfPaymentCd) {
		this.numberOfPaymentCd = numberOfPaymentCd;
	}
	/**
	 * @return numberOfPaymentName
	 */
	public String getNumberOfPaymentName() {
		return numberOfPaymentName;
	}
	/**
	 * @param numberOfPaymentName セットする numberOfPaymentName
	 */
	public void setNumberOfPaymentName(String numberOfPaymentName) {
		this.numberOfPaymentName = numberOfPaymentName;
	}
	/**
	 * @return sortNo
	 */
	public Integer getSortNo() {
		return sortNo;
	}
	/**
	 * @param sortNo セットする sortNo
	 */
	public void setSortNo(Integer sortNo) {
		this.sortNo = sortNo;
	}

	/**
	 * クレジット支払回数インスタンス生成
	 * @param param
	 * @return インスタンス
	 */
	public static CreditNumberOfPayment valueOf(Map<String,Object> param){

		CreditNumberOfPayment numberOfPayment = new CreditNumberOfPayment();
		// String.valueOf turns a missing or null entry into the text "null", so these fields are
		// never null after valueOf. A null param map throws NullPointerException.
		numberOfPayment.numberOfPaymentCd = String.valueOf(param.get("number_of_payment_cd"));
		numberOfPayment.numberOfPaymentName = String.valueOf(param.get("number_of_payment_name"));
		// sort_no is turned into text before parsing, so a missing entry reaches
		// StringUtil.toInteger as "null", with 0 passed as the second argument.
		numberOfPayment.sortNo = StringUtil.toInteger(String.valueOf(param.get("sort_no")),0);
		return numberOfPayment;
	}
}
