/*
 * A plain bean for one publishing row. It ties a publishing source id to either a user category
 * (category number 1 to 3) or a single user (number 4), with a sequence number and audit fields.
 * There is no factory method and no check in the setters, so the meaning of each field is left to
 * the code that fills it.
 */
package jp.telnezo.photon.model;

/**
 * 公開設定（公開対象のユーザカテゴリ・ユーザ）
 */
public class Publishing {

    /**
     * 公開元ID（バナーIDなど）
     */
    private Integer id;

    /**
     * ユーザカテゴリ番号（1～3：ユーザカテゴリ、4：ユーザ）
     */
    private int userCategoryNum;

    /**
     * 連番
     */
    private int userCategoryNumRen;

    /**
     * ユーザカテゴリコード
     */
    private String userCategoryCd;

    /**
     * ユーザコード
     */
    private String userCd;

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

    /**
     * id is boxed and may be null, while the two category numbers below are primitive ints.
     */
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * This is a primitive, so it reads 0 until set, which is outside the documented range of 1 to
     * 4.
     */
    public int getUserCategoryNum() {
        return userCategoryNum;
    }

    public void setUserCategoryNum(int userCategoryNum) {
        this.userCategoryNum = userCategoryNum;
    }

    /**
     * This is also a primitive that starts at 0; it numbers rows that share the same category
     * number.
     */
    public int getUserCategoryNumRen() {
        return userCategoryNumRen;
    }

    public void setUserCategoryNumRen(int userCategoryNumRen) {
        this.userCategoryNumRen = userCategoryNumRen;
    }

    /**
     * Both codes are plain fields with no check between them, so nothing here enforces that only
     * one of the category code or the user code is filled.
     */
    public String getUserCategoryCd() {
        return userCategoryCd;
    }

    public void setUserCategoryCd(String userCategoryCd) {
        this.userCategoryCd = userCategoryCd;
    }

    public String getUserCd() {
        return userCd;
    }

    public void setUserCd(String userCd) {
        this.userCd = userCd;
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
     * The update and insert division fields are boxed and stay null if never set.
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
