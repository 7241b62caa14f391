/*
 * Holds one news entry as a mutable bean: a title and body, display window and ordering,
 * per-category visibility codes, page meta text, and who inserted or last updated the record and
 * when. Every setter stores its argument as given and every getter returns the stored field, with
 * no validation, defaulting or derived values. Numeric codes are boxed Integers, so each starts as
 * null until set, and dates are kept as plain strings with no format enforced here.
 */
package jp.telnezo.photon.model;

public class News {

	private Integer newsId;

	private String title;

	/**
	 * Integer codes such as this one stay null until a setter is called, so callers that unbox
	 * them must handle null first.
	 */
	private Integer contentFormat;

	private String detail;

	private Integer newsType;

	private String newsImage;

	/**
	 * Start and end dates are opaque strings; nothing in this class parses or compares them, so
	 * any ordering between them is up to the caller.
	 */
	private String startDate;

	private String endDate;

	private Integer dispFlg;

	private Integer sortNo;

	private Integer dispDiv;

	/**
	 * The three numbered category fields and userDispDiv are independent values; setting one never
	 * changes another.
	 */
	private Integer userCategory1DispDiv;

	private Integer userCategory2DispDiv;

	private Integer userCategory3DispDiv;

	private Integer userDispDiv;

	private String metaDescription;

	private String metaKeywords;

	/**
	 * Update and insert audit fields are plain data here; nothing in this class fills them in
	 * automatically.
	 */
	private String updateUserName;

	private String updateDatetime;

	private Integer updateDiv;

	private String insertUserName;

	private String insertDatetime;

	private Integer insertDiv;

	public Integer getNewsId() {
		return newsId;
	}

	public void setNewsId(Integer newsId) {
		this.newsId = newsId;
	}

	public String getNewsImage() {
		return newsImage;
	}

	public void setNewsImage(String newsImage) {
		this.newsImage = newsImage;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Integer getContentFormat() {
		return contentFormat;
	}

	public void setContentFormat(Integer contentFormat) {
		this.contentFormat = contentFormat;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public Integer getNewsType() {
		return newsType;
	}

	public void setNewsType(Integer newsType) {
		this.newsType = newsType;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public Integer getDispFlg() {
		return dispFlg;
	}

	public void setDispFlg(Integer dispFlg) {
		this.dispFlg = dispFlg;
	}

	public Integer getSortNo() {
		return sortNo;
	}

	public void setSortNo(Integer sortNo) {
		this.sortNo = sortNo;
	}

	public Integer getDispDiv() {
		return dispDiv;
	}

	public void setDispDiv(Integer dispDiv) {
		this.dispDiv = dispDiv;
	}

	public Integer getUserCategory1DispDiv() {
		return userCategory1DispDiv;
	}

	public void setUserCategory1DispDiv(Integer userCategory1DispDiv) {
		this.userCategory1DispDiv = userCategory1DispDiv;
	}

	public Integer getUserCategory2DispDiv() {
		return userCategory2DispDiv;
	}

	public void setUserCategory2DispDiv(Integer userCategory2DispDiv) {
		this.userCategory2DispDiv = userCategory2DispDiv;
	}

	public Integer getUserCategory3DispDiv() {
		return userCategory3DispDiv;
	}

	public void setUserCategory3DispDiv(Integer userCategory3DispDiv) {
		this.userCategory3DispDiv = userCategory3DispDiv;
	}

	public Integer getUserDispDiv() {
		return userDispDiv;
	}

	public void setUserDispDiv(Integer userDispDiv) {
		this.userDispDiv = userDispDiv;
	}

	public String getMetaDescription() {
		return metaDescription;
	}

	public void setMetaDescription(String metaDescription) {
		this.metaDescription = metaDescription;
	}

	/**
	 * These accessors use a lowercase m after get and set, so callers must use exactly this
	 * spelling rather than getMetaKeywords.
	 */
	public String getmetaKeywords() {
		return metaKeywords;
	}

	public void setmetaKeywords(String metaKeywords) {
		this.metaKeywords = metaKeywords;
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
