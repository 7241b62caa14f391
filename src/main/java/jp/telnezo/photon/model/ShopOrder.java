/*
 * Holds a shop order as a DomainObject: order numbers, a BigDecimal billing amount, three payout
 * name/value pairs and an int status. Every getter carries @FormProperty while no setter does, so
 * whatever reads that annotation sees each of the eleven properties through its getter only.
 */
package jp.telnezo.photon.model;

import java.math.BigDecimal;

import jp.telnezo.photon.annotation.FormProperty;

public class ShopOrder implements DomainObject{

	private String orderNo;

	private String shoporderNo;

	/**
	 * BigDecimal keeps the billing amount exact; it is null until set.
	 */
	private BigDecimal billingAmount;

	/**
	 * The three payout slots are parallel name/value pairs with no link enforced between a name
	 * and its value.
	 */
	private String payoutNo1Name;
	private String payoutNo1Value;

	private String payoutNo2Name;
	private String payoutNo2Value;

	private String payoutNo3Name;
	private String payoutNo3Value;

	/**
	 * A primitive int, so unlike the other fields it defaults to 0 rather than null.
	 */
	private int status;

	@FormProperty
	public String getOrderNo() {
		return orderNo;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	@FormProperty
	public String getShoporderNo() {
		return shoporderNo;
	}

	public void setShoporderNo(String shoporderNo) {
		this.shoporderNo = shoporderNo;
	}

	@FormProperty
	public BigDecimal getBillingAmount() {
		return billingAmount;
	}

	public void setBillingAmount(BigDecimal billingAmount) {
		this.billingAmount = billingAmount;
	}

	@FormProperty
	public String getPayoutNo1Name() {
		return payoutNo1Name;
	}

	public void setPayoutNo1Name(String payoutNo1Name) {
		this.payoutNo1Name = payoutNo1Name;
	}

	@FormProperty
	public String getPayoutNo1Value() {
		return payoutNo1Value;
	}

	public void setPayoutNo1Value(String payoutNo1Value) {
		this.payoutNo1Value = payoutNo1Value;
	}

	@FormProperty
	public String getPayoutNo2Name() {
		return payoutNo2Name;
	}

	public void setPayoutNo2Name(String payoutNo2Name) {
		this.payoutNo2Name = payoutNo2Name;
	}

	@FormProperty
	public String getPayoutNo2Value() {
		return payoutNo2Value;
	}

	public void setPayoutNo2Value(String payoutNo2Value) {
		this.payoutNo2Value = payoutNo2Value;
	}

	@FormProperty
	public String getPayoutNo3Name() {
		return payoutNo3Name;
	}

	public void setPayoutNo3Name(String payoutNo3Name) {
		this.payoutNo3Name = payoutNo3Name;
	}

	@FormProperty
	public String getPayoutNo3Value() {
		return payoutNo3Value;
	}

	public void setPayoutNo3Value(String payoutNo3Value) {
		this.payoutNo3Value = payoutNo3Value;
	}

	@FormProperty
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

}
