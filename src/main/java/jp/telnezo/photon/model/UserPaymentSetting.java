/*
 * Holds which payment code applies to a user, along with a payment division number. Accessors read
 * and write fields directly; valueOf builds an instance from a row-style map keyed by column
 * names.
 */
package jp.telnezo.photon.model;

import java.util.Map;

import jp.telnezo.photon.util.StringUtil;

public class UserPaymentSetting {

	private String userCd;

	private String paymentCd;

	private Integer paymentDiv;

	/**
	 * @return userCd
	 */
	public String getUserCd() {
		return userCd;
	}

	/**
	 * @param userCd セットする userCd
	 */
	public void setUserCd(String userCd) {
		this.userCd = userCd;
	}

	/**
	 * @return paymentCd
	 */
	public String getPaymentCd() {
		return paymentCd;
	}

	/**
	 * @param paymentCd セットする paymentCd
	 */
	public void setPaymentCd(String paymentCd) {
		this.paymentCd = paymentCd;
	}

	/**
	 * @return paymentDiv
	 */
	public Integer getPaymentDiv() {
		return paymentDiv;
	}

	/**
	 * @param paymentDiv セットする paymentDiv
	 */
	public void setPaymentDiv(Integer paymentDiv) {
		this.paymentDiv = paymentDiv;
	}

	/**
	 * A null map throws NullPointerException. String.valueOf turns a missing or null entry into
	 * the text "null", not a null reference, so userCd and paymentCd are never null after this
	 * call.
	 */
	public static UserPaymentSetting valueOf(Map<String, Object> map) {
		UserPaymentSetting payment = new UserPaymentSetting();
		payment.userCd = String.valueOf(map.get("user_cd"));
		payment.paymentCd = String.valueOf(map.get("payment_cd"));
		// payment_div is converted to text first and handed to StringUtil.toInteger with 0 as its
		// second argument.
		payment.paymentDiv = StringUtil.toInteger(String.valueOf(map.get("payment_div")), 0);

		return payment;
	}
}
