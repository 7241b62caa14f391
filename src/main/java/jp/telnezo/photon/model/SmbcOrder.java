/*
 * Holds an order for the payment step: a shop order number, three payout name/value pairs and a
 * status, plus a group of 3-D Secure fields. Unlike ShopOrder, status is a String here, there is
 * no billing amount or order number, the class implements no interface and carries no annotations.
 * All accessors read and write the fields directly with no checks.
 */
package jp.telnezo.photon.model;

public class SmbcOrder {

    private String shoporderNo;

    private String payoutNo1Name;
    private String payoutNo1Value;

    private String payoutNo2Name;
    private String payoutNo2Value;

    private String payoutNo3Name;
    private String payoutNo3Value;

    /**
     * Status is kept as a String, so values copied from ShopOrder's int status need converting.
     */
    private String status;

    public String getShoporderNo() {
        return shoporderNo;
    }

    public void setShoporderNo(String shoporderNo) {
        this.shoporderNo = shoporderNo;
    }

    public String getPayoutNo1Name() {
        return payoutNo1Name;
    }

    public void setPayoutNo1Name(String payoutNo1Name) {
        this.payoutNo1Name = payoutNo1Name;
    }

    public String getPayoutNo1Value() {
        return payoutNo1Value;
    }

    public void setPayoutNo1Value(String payoutNo1Value) {
        this.payoutNo1Value = payoutNo1Value;
    }

    public String getPayoutNo2Name() {
        return payoutNo2Name;
    }

    public void setPayoutNo2Name(String payoutNo2Name) {
        this.payoutNo2Name = payoutNo2Name;
    }

    public String getPayoutNo2Value() {
        return payoutNo2Value;
    }

    public void setPayoutNo2Value(String payoutNo2Value) {
        this.payoutNo2Value = payoutNo2Value;
    }

    public String getPayoutNo3Name() {
        return payoutNo3Name;
    }

    public void setPayoutNo3Name(String payoutNo3Name) {
        this.payoutNo3Name = payoutNo3Name;
    }

    public String getPayoutNo3Value() {
        return payoutNo3Value;
    }

    public void setPayoutNo3Value(String payoutNo3Value) {
        this.payoutNo3Value = payoutNo3Value;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    // 3-D Secure用の変数 ここから

    private boolean secure3d = false;

    /**
     * The 3-D Secure fields are declared after the accessors above but are still initialised when
     * the object is constructed; secure3d starts as false and the strings start as null.
     */
    private String secureAcsSrvUrl;

    private String paReq;

    private String sessionId;

    /**
     * URL, PaReq and session id are stored as given; nothing here ties them to the secure3d flag.
     */
    public String getSecureAcsSrvUrl() {
        return secureAcsSrvUrl;
    }

    public void setSecureAcsSrvUrl(String secureAcsSrvUrl) {
        this.secureAcsSrvUrl = secureAcsSrvUrl;
    }

    public String getPaReq() {
        return paReq;
    }

    public void setPaReq(String paReq) {
        this.paReq = paReq;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Boolean accessor uses the is prefix, so the bean property is secure3d.
     */
    public boolean isSecure3d() {
        return secure3d;
    }

    public void setSecure3d(boolean secure3d) {
        this.secure3d = secure3d;
    }

    // 3-D Secure用の変数 ここまで
}
