/*
 * Carries a File with its record number, file name and delete flag. valueOf copies these from a
 * map keyed by the field names.
 */
package jp.telnezo.photon.model;

import java.io.File;
import java.util.Map;

public class FileForm {

	private int recordNo;

	private File file;

	private String delFlg;

	private String fileName;
	/**
	 * @return recordNo
	 */
	public int getRecordNo() {
		return recordNo;
	}
	/**
	 * @param recordNo セットする recordNo
	 */
	public void setRecordNo(int recordNo) {
		this.recordNo = recordNo;
	}
	/**
	 * @return file
	 */
	public File getFile() {
		return file;
	}
	/**
	 * @param file セットする file
	 */
	public void setFile(File file) {
		this.file = file;
	}
	/**
	 * @return delFlg
	 */
	public String getDelFlg() {
		return delFlg;
	}
	/**
	 * @param delFlg セットする delFlg
	 */
	public void setDelFlg(String delFlg) {
		this.delFlg = delFlg;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	/**
	 * FileFormインスタンス作成
	 * @param param
	 * @return FileFormインスタンス
	 */
	public static FileForm valueOf(Map<String, Object> param){

		FileForm form = new FileForm();
		// Each value is cast directly, so an entry of another type throws ClassCastException.
		// Absent keys leave file, fileName and delFlg null.
		form.file = (File)param.get("file");
		form.fileName = (String)param.get("fileName");
		// The null check comes before unboxing, so a missing recordNo gives 0 instead of a
		// NullPointerException. A present value must be an Integer.
		form.recordNo = (param.get("recordNo") == null) ? 0 : (Integer)param.get("recordNo");
		form.delFlg = (String)param.get("delFlg");

		return form;
	}

}
