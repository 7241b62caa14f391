/*
 * A plain bean for one file attached to an item, tied to the item by its code and told apart by a
 * record number, with the same insert and update audit fields as the other models. It has no
 * factory method or logic, so every value comes through the setters.
 */
package jp.telnezo.photon.model;

/**
 * 品目添付ファイル
 */
public class ItemFile {

    /**
     * 品目コード
     */
    private String itemCd;

    /**
     * レコード番号
     */
    private int recordNo;

    /**
     * 添付ファイル名
     */
    private String attachedFile;

    /**
     * 更新者名
     */
    private String updateUserName;

    /**
     * 更新日時
     */
    private String updateDatetime;

    /**
     * 更新区分
     */
    private Integer updateDiv;

    /**
     * 登録者名
     */
    private String insertUserName;

    /**
     * 登録日時
     */
    private String insertDatetime;

    /**
     * 登録区分
     */
    private Integer insertDiv;

    public String getItemCd() {
        return itemCd;
    }

    public void setItemCd(String itemCd) {
        this.itemCd = itemCd;
    }

    /**
     * recordNo is a primitive int, so it reads 0 until set rather than null, unlike the Integer
     * division fields.
     */
    public int getRecordNo() {
        return recordNo;
    }

    /**
     * Nothing here checks the value, so duplicates or negatives are stored as given.
     */
    public void setRecordNo(int recordNo) {
        this.recordNo = recordNo;
    }

    public String getAttachedFile() {
        return attachedFile;
    }

    public void setAttachedFile(String attachedFile) {
        this.attachedFile = attachedFile;
    }

    public String getUpdateUserName() {
        return updateUserName;
    }

    public void setUpdateUserName(String updateUserName) {
        this.updateUserName = updateUserName;
    }

    public String getUpdateDatetime() {
        return updateDatetime;
    }

    public void setUpdateDatetime(String updateDatetime) {
        this.updateDatetime = updateDatetime;
    }

    /**
     * updateDiv and insertDiv are boxed Integers and stay null if never set.
     */
    public Integer getUpdateDiv() {
        return updateDiv;
    }

    public void setUpdateDiv(Integer updateDiv) {
        this.updateDiv = updateDiv;
    }

    public String getInsertUserName() {
        return insertUserName;
    }

    public void setInsertUserName(String insertUserName) {
        this.insertUserName = insertUserName;
    }

    public String getInsertDatetime() {
        return insertDatetime;
    }

    public void setInsertDatetime(String insertDatetime) {
        this.insertDatetime = insertDatetime;
    }

    public Integer getInsertDiv() {
        return insertDiv;
    }

    public void setInsertDiv(Integer insertDiv) {
        this.insertDiv = insertDiv;
    }
}
