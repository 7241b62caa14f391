/*
 * Mutable bean for one banner row: id, image file name, display window, and who created it and
 * last changed it. Every field starts null, and each setter stores its argument unchecked. Dates
 * and times are kept as strings, with no parsing and no check that the start comes before the end.
 */
package jp.telnezo.photon.model;

/**
 * バナー
 */
public class Banner {

    /**
     * バナーID
     */
    private Integer bannerId;

    /**
     * バナー画像ファイル名
     */
    private String bannerImage;

    /**
     * 掲載開始日時
     */
    private String startDate;

    /**
     * 掲載終了日時
     */
    private String endDate;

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
     * Boxed Integer, so this is null until set; both division values work the same way.
     */
    public Integer getBannerId() {
        return bannerId;
    }

    /**
     * No check that the id is positive or unique.
     */
    public void setBannerId(Integer bannerId) {
        this.bannerId = bannerId;
    }

    public String getBannerImage() {
        return bannerImage;
    }

    public void setBannerImage(String bannerImage) {
        this.bannerImage = bannerImage;
    }

    public String getStartDate() {
        return startDate;
    }

    /**
     * startDate and endDate are set independently, and nothing ties them together or orders them.
     */
    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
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
