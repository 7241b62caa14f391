/*
 * Deletes named files or directories, optionally under a common base directory, and reports what
 * happened to each path. execute first gathers target names from the list, the map values, the
 * array and the single name parameter. It then resolves each name against dirPath and deletes it,
 * using deleteDirectory to empty a directory before removing it; dirDeleteFlg limits the run to
 * files only or to directories only. Messages are collected into success, failure and notice
 * lists, and the result flag is true only when the failure list is empty.
 */
package jp.telnezo.photon.module.file;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.telnezo.photon.annotation.DefaultParamSetting;
import jp.telnezo.photon.annotation.ModuleParam;
import jp.telnezo.photon.exception.PhotonModuleException;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;
import jp.telnezo.photon.util.CheckUtil;
import jp.telnezo.photon.util.LogUtil;

/**
 * ファイルを削除するモジュール。 対象ディレクトリパスを指定して、ディレクトリ内のファイルを削除する。
 * 
 */
public class FileDeleteModule implements PhotonModule {

	/** ディレクトリパス */
	@ModuleParam(required = false)
	private String dirPath;

	/** 削除ファイル名 */
	@ModuleParam(required = false)
	private String fileName;

	/** 削除ファイル名 */
	@ModuleParam(required = false)
	private List<String> fileNameList;

	/** 削除ファイル名 */
	@ModuleParam(required = false)
	private Map<String, String> fileNameMap;

	/** 削除ファイル名 */
	@ModuleParam(required = false)
	private String[] fileNameArray;

	/** ディレクトリ削除フラグ */
	@ModuleParam(required = false)
	@DefaultParamSetting(transferType = "static", transferVal = "")
	private String dirDeleteFlg;

	/** ディレクトリ削除フラグの値 */
	private final String DIR_FILE_FLG_FILE = "0"; //対象ファイルフラグ
	/**
	 * With the default empty flag both files and directories are deleted; 0 restricts deletion to
	 * files and 1 restricts it to directories.
	 */
	private final String DIR_FILE_FLG_DIRECTORY = "1"; //対象ディレクトリフラグ

	/** ロガー */
	protected final LogUtil logger = new LogUtil(FileDeleteModule.class);

	@Override
	public ModuleResult execute(ModuleContext context) throws PhotonModuleException {
		List<String> targetFiles = new ArrayList<String>();
		if (fileNameList != null) {
			for (String tmpFileName : fileNameList) {
				if (!CheckUtil.isEmpty(tmpFileName)) {
					targetFiles.add(tmpFileName);
				}
			}
		}
		if (fileNameMap != null) {
			for (String key : fileNameMap.keySet()) {
				if (!CheckUtil.isEmpty(fileNameMap.get(key))) {
					targetFiles.add(fileNameMap.get(key));
				}
			}
		}
		if (fileNameArray != null) {
			for (int i = 0; i < fileNameArray.length; i++) {
				if (!CheckUtil.isEmpty(fileNameArray[i])) {
					targetFiles.add(fileNameArray[i]);
				}
			}
		}
		// Names from the list, map and array are kept even when repeated; only the single fileName
		// is checked against what was already gathered.
		if (!CheckUtil.isEmpty(fileName) && !targetFiles.contains(fileName)) {
			targetFiles.add(fileName);
		}
		// 戻り値リスト
		List<String> successLogMess = new ArrayList<String>();
		List<String> faildLogMess = new ArrayList<String>();
		List<String> noticeLogMess = new ArrayList<String>();
		for (String deleteFileName : targetFiles) {

			String deleteAbsolutePath = "";
			if (CheckUtil.isEmpty(dirPath)) {
				deleteAbsolutePath = deleteFileName;
			} else {
				// Without dirPath each name is used as given, whether relative or absolute.
				deleteAbsolutePath = dirPath + File.separator + deleteFileName;
			}

			try {
				File file = new File(deleteAbsolutePath);
				logger.info("削除対象" + (file.isDirectory() ? "ディレクトリ" : "ファイル") + "パス：" + deleteAbsolutePath);
				if (!file.exists()) {
					noticeLogMess.add(deleteAbsolutePath + " は存在しません。");
					// A missing path goes to the notice list, which does not affect the true/false
					// result.
					continue;
				}

				// The directory is removed only after all of its contents were deleted; if
				// deleteDirectory reports a failure, the directory itself is left in place and the
				// path is counted as failed.
				if (file.isDirectory() && !DIR_FILE_FLG_FILE.equals(dirDeleteFlg)) {
					boolean ret = this.deleteDirectory(file.getAbsolutePath());
					if (ret) {
						ret = file.delete();
					}
					if (ret) {
						successLogMess.add(deleteAbsolutePath + " を削除しました。");
					} else {
						faildLogMess.add(deleteAbsolutePath + " の削除に失敗しました。");
					}
				} else if (file.isFile() && !DIR_FILE_FLG_DIRECTORY.equals(dirDeleteFlg)) {
					if (file.delete()) {
						successLogMess.add(deleteAbsolutePath + " を削除しました。");
					} else {
						faildLogMess.add(deleteAbsolutePath + " の削除に失敗しました。");
					}
				}
			} catch (Exception e) {
				faildLogMess.add("システムエラーが発生しました。処理を中断します。");
				faildLogMess.add(deleteAbsolutePath + " の削除に失敗しました。");
				// An exception stops the whole loop, so later targets are neither deleted nor
				// reported.
				break;
			}
		}
		ModuleResult result = new ModuleResult();
		result.getReturnData().put("result", faildLogMess.size() == 0 ? "true":"false");
		result.getReturnData().put("success_log_mess", successLogMess);
		result.getReturnData().put("faild_log_mess", faildLogMess);
		result.getReturnData().put("notice_log_mess", noticeLogMess);
		return result;
	}

	/**
	 * ディレクトリ内の中身を再帰的に削除します。
	 * 
	 * @param path パス
	 */
	private Boolean deleteDirectory(String path) {
		// Keeps going after a failed entry so that as much as possible is removed, but returns
		// false if any entry in the tree could not be deleted.
		Boolean rtnBool = true;

		File[] dirContents = Paths.get(path).toFile().listFiles();

		for (File file : dirContents) {
			if (file.isDirectory()) {
				// A subdirectory is deleted only once its own recursive call has emptied it.
				if (this.deleteDirectory(file.getAbsolutePath())) {
					if (!file.delete()) {
						rtnBool = false;
					}
				} else {
					rtnBool = false;
				}
			} else if (file.isFile()) {
				if (!file.delete()) {
					rtnBool = false;
				}
			}
		}

		return rtnBool;
	}

	public String getDirPath() {
		return dirPath;
	}

	public void setDirPath(String dirPath) {
		this.dirPath = dirPath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public List<String> getFileNameList() {
		return fileNameList;
	}

	public void setFileNameList(List<String> fileNameList) {
		this.fileNameList = fileNameList;
	}

	public Map<String, String> getFileNameMap() {
		return fileNameMap;
	}

	public void setFileNameMap(Map<String, String> fileNameMap) {
		this.fileNameMap = fileNameMap;
	}

	public String[] getFileNameArray() {
		return fileNameArray;
	}

	public void setFileNameArray(String[] fileNameArray) {
		this.fileNameArray = fileNameArray;
	}

	public void setDirDeleteFlg(String dirDeleteFlg) {
		this.dirDeleteFlg = dirDeleteFlg;
	}

}
