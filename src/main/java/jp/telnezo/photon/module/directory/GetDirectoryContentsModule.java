/*
 * Lists the entries directly under dirPath and returns them as parallel lists of absolute paths,
 * names and property maps. The FileFilter applies the name-substring and modification-date filters
 * during listing, and the optional sort then reorders the array. The loop keeps files, directories
 * or both according to dirFileFlg. Paging happens in addFileList against a running count of
 * entries that pass the flag test, so contentCnt reports all matches while the lists hold only the
 * requested page.
 */
package jp.telnezo.photon.module.directory;

import java.io.File;
import java.io.FileFilter;
import java.math.BigDecimal;
import java.nio.file.Paths;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.telnezo.photon.annotation.DefaultParamSetting;
import jp.telnezo.photon.annotation.ModuleParam;
import jp.telnezo.photon.exception.PhotonModuleException;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;
import jp.telnezo.photon.util.CheckUtil;
import jp.telnezo.photon.util.DateUtil;
import jp.telnezo.photon.util.StringUtil;

/**
 * 指定パス配下のディレクトリ、またはファイルのリストを取得するモジュール。
 * <p>
 * 指定パス配下のディレクトリ、またはファイルのリストを取得するモジュール。
 * </p>
 *
 * @see jp.telnezo.photon.module.PhotonModule
 */
public class GetDirectoryContentsModule implements PhotonModule {

	/** 取得ディレクトリパス */
	@ModuleParam(required = true)
	private String dirPath;
	/** ディレクトリ もしくは ファイル */
	@ModuleParam(required = false)
	@DefaultParamSetting(transferType = "static", transferVal = "")
	private String dirFileFlg;
	/** 取得するページ */
	@ModuleParam(required = false)
	private Integer page;
	/** ページ毎の表示件数 */
	@ModuleParam(required = false)
	private Integer pageMaxCount;
	/** ファイル名による検索 */
	@ModuleParam(required = false)
	private String fileName;
	/** 更新日付による検索(開始) */
	@ModuleParam(required = false)
	private String fromDate;
	/** 更新日付による検索(終了) */
	@ModuleParam(required = false)
	private String toDate;
	/** ソート */
	@ModuleParam(required = false)
	private String sort;
	/** ソートマップ**/
	@ModuleParam(required = false)
	private Map<String, Object> sortMap;

	/**
	 * Any dirFileFlg other than these two, including the default empty string, lists both files
	 * and directories.
	 */
	private final String DIR_FILE_FLG_FILE = "0";
	private final String DIR_FILE_FLG_DIRECTORY = "1";

	@Override
	public ModuleResult execute(ModuleContext context) throws PhotonModuleException {
		List<Object> absolutePath = new ArrayList<Object>();
		List<Object> contentsName = new ArrayList<Object>();
		List<Map<String, Object>> fileList = new ArrayList<Map<String, Object>>();
		Boolean pagingFlg = false;
		Integer skipCnt = 0;
		Integer contentCnt = 0;

		// ページング設定
		if(page != null || pageMaxCount != null) {
			// Paging turns on when either page or pageMaxCount is given, and the missing one
			// defaults to page 1 or 20 entries. The defaults are written back to the fields
			// because addFileList reads pageMaxCount. Page 3 with 20 per page skips 40 matches.
			pagingFlg = true;
			if(page == null) {
				page = 1;
			}
			if(pageMaxCount == null) {
				pageMaxCount = 20;
			}
			skipCnt = (page -1) * pageMaxCount;
		}
		// フィルター(ファイル名、日付(From)、日付(To))
		FileFilter filter = new FileFilter() {
			@Override
			public boolean accept(File fileObject) {
				// Case-sensitive substring match on the entry name; an empty fileName disables it.
				if(!CheckUtil.isEmpty(fileName) && fileObject.getName().indexOf(fileName) < 0) {
					return false;
				}
				if(!CheckUtil.isEmpty(fromDate)) {
					Date dateObject = StringUtil.toDate(fromDate);
					// Entries modified before fromDate's instant are rejected; a fromDate that
					// StringUtil.toDate turns into null imposes no bound.
					if(dateObject != null && (fileObject.lastModified() - dateObject.getTime()) < 0) {
						return false;
					}
				}
				if(!CheckUtil.isEmpty(toDate)) {
					Date toDateObject = StringUtil.toDate(toDate);
					if(toDateObject != null) {
						Calendar cal = Calendar.getInstance();
						cal.setTime(toDateObject);
						// One day is added so the whole end day counts: an entry modified at any
						// time on toDate, up to and including the midnight after it, still passes.
						cal.add(Calendar.DATE, 1);
						Date dateObject = new Date(cal.getTimeInMillis());
						if(dateObject != null && (dateObject.getTime() - fileObject.lastModified()) < 0) {
							return false;
						}
					}
				}
				return true;
			}
		};

		// 取得
		File[] dirContents = Paths.get(dirPath).toFile().listFiles(filter);
		if(dirContents != null) {
			// ソート
			if(!CheckUtil.isEmpty(sort)) {
				Map<String, Object> sortMap = getSortMap();
				if(sortMap != null) {
					// sortMap lets callers send alias names, which are translated here to one of
					// the case labels; a name with no mapping is kept. The result is written back
					// to the sort field.
					sort = StringUtil.defaultString(sortMap.getOrDefault(sort, sort), sort);
				}
				// An unknown sort value leaves the order listFiles produced, which the File API
				// does not specify.
				switch(sort) {
				case "up_desc" : // 更新日時・降順
					// Timestamps are compared as numbers, newest first; Arrays.sort on objects is
					// stable, so entries with equal times keep their listing order.
					Arrays.sort(dirContents, new Comparator() {
						@Override
						public int compare(Object o1, Object o2) {
							File f1 = (File) o1;
							File f2 = (File) o2;
							BigDecimal bdVal1 = null;
							BigDecimal bdVal2 = null;
							try {
								bdVal1 = new BigDecimal(f1.lastModified());
								bdVal2 = new BigDecimal(f2.lastModified());
							}catch(Exception e) {
								return 0;
							}
							return bdVal2.compareTo(bdVal1);
						}
					});
					break;
				case "up_asc" : // 更新日時・昇順
					Arrays.sort(dirContents, new Comparator() {
						@Override
						public int compare(Object o1, Object o2) {
							File f1 = (File) o1;
							File f2 = (File) o2;
							BigDecimal bdVal1 = null;
							BigDecimal bdVal2 = null;
							try {
								bdVal1 = new BigDecimal(f1.lastModified());
								bdVal2 = new BigDecimal(f2.lastModified());
							}catch(Exception e) {
								return 0;
							}
							return bdVal1.compareTo(bdVal2);
						}
					});
					break;
				case "name_asc" : // ファイル名・昇順
					// String.compareTo orders by UTF-16 code units, so it is case-sensitive and
					// uppercase ASCII names come before lowercase ones.
					Arrays.sort(dirContents, new Comparator() {
						@Override
						public int compare(Object o1, Object o2) {
							File f1 = (File) o1;
							File f2 = (File) o2;
							return f1.getName().compareTo(f2.getName());
						}
					});
					break;
				case "name_desc" : // ファイル名・降順
					Arrays.sort(dirContents, new Comparator() {
						@Override
						public int compare(Object o1, Object o2) {
							File f1 = (File) o1;
							File f2 = (File) o2;
							return f2.getName().compareTo(f1.getName());
						}
					});
					break;
				case "size_asc" : // ファイルサイズ・昇順
					Arrays.sort(dirContents, new Comparator() {
						@Override
						public int compare(Object o1, Object o2) {
							File f1 = (File) o1;
							File f2 = (File) o2;
							BigDecimal bdVal1 = null;
							BigDecimal bdVal2 = null;
							try {
								bdVal1 = new BigDecimal(f1.length());
								bdVal2 = new BigDecimal(f2.length());
							}catch(Exception e) {
								return 0;
							}
							return bdVal1.compareTo(bdVal2);
						}
					});
					break;
				case "size_desc" : // ファイルサイズ・降順
					Arrays.sort(dirContents, new Comparator() {
						@Override
						public int compare(Object o1, Object o2) {
							File f1 = (File) o1;
							File f2 = (File) o2;
							BigDecimal bdVal1 = null;
							BigDecimal bdVal2 = null;
							try {
								bdVal1 = new BigDecimal(f1.length());
								bdVal2 = new BigDecimal(f2.length());
							}catch(Exception e) {
								return 0;
							}
							return bdVal2.compareTo(bdVal1);
						}
					});
					break;
				default :
					break;
				}
			}
			// 一覧作成
			for(int i = 0; i < dirContents.length; i++) {
				File file = dirContents[i];

				// Each branch passes contentCnt before incrementing it, so matches are numbered 0,
				// 1, 2 and so on in sorted order for the paging check.
				if(DIR_FILE_FLG_FILE.equals(dirFileFlg)) { // ファイルのみ
					if(file.isFile()) {
						// ページング確認
						this.addFileList(file, absolutePath, contentsName, fileList, pagingFlg, contentCnt, skipCnt);
						// Counts every match, inside the page or not, so the returned contentCnt
						// is the total across all pages.
						contentCnt++;
					}
				}else if(DIR_FILE_FLG_DIRECTORY.equals(dirFileFlg)) { // ディレクトリのみ
					if(file.isDirectory()) {
						// ページング確認
						this.addFileList(file, absolutePath, contentsName, fileList, pagingFlg, contentCnt, skipCnt);
						contentCnt++;
					}
				}else { // ファイルとディレクトリ
					// ページング確認
					this.addFileList(file, absolutePath, contentsName, fileList, pagingFlg, contentCnt, skipCnt);
					contentCnt++;
				}
			}
		}

		// モジュール結果
		ModuleResult result = new ModuleResult();
		result.getReturnData().put("dirPath", dirPath); // 取得ディレクトリパス
		result.getReturnData().put("dirFileFlg", dirFileFlg); // ディレクトリ、ファイルフラグ
		// The three lists are parallel: index n in each describes the same entry.
		result.getReturnData().put("absolutePathList", absolutePath); // 取得リスト(フルパス)
		result.getReturnData().put("nameList", contentsName); // 取得リスト(ファイル名のみ)
		result.getReturnData().put("fileList", fileList); // 取得リスト(ファイル情報)
		result.getReturnData().put("contentCnt", contentCnt); // 取得件数
		return result;
	}

	/**
	 * Mapにファイルプロパティを格納
	 * @param file ファイル
	 * @return ファイルプロパティMap
	 */
	private Map<String, Object> filePropertyMap(File file) {
		Map<String, Object> rtnMap = new HashMap<String, Object>();
		rtnMap.put("name", file.getName()); // ファイル名
		// For example, a 1536-byte file gives "1536B".
		rtnMap.put("size_b", String.valueOf(file.length()) + "B"); // ファイルサイズ(B)
		// Dividing by 1024 always terminates, so divide without a scale cannot throw; intValue
		// truncates, so 1536 bytes gives 1.5 and then "1KB".
		rtnMap.put("size_kb", new BigDecimal(file.length()).divide(new BigDecimal(1024)).intValue() + "KB"); // ファイルサイズ(KB)
		// The same 1536 bytes gives about 0.0015 and thus "0MB"; any file under 1048576 bytes
		// shows 0MB.
		rtnMap.put("size_mb", new BigDecimal(file.length()).divide(new BigDecimal(1024)).divide(new BigDecimal(1024)).intValue() + "MB"); // ファイルサイズ(MB)
		rtnMap.put("date", DateUtil.formatDate(Long.valueOf(file.lastModified()))); // 更新日時
		return rtnMap;
	}

	/**
	 * リストにファイルを追加（ページング処理）
	 * @param file ファイル
	 * @param absolutePath フルパスリスト
	 * @param contentsName ファイル名のみリスト
	 * @param fileList ファイルMapリスト
	 * @param pagingFlg ページングフラグ
	 * @param i 対象件数中の位置
	 * @param skipCnt スキップ件数
	 */
	private void addFileList(File file, List<Object> absolutePath, List<Object> contentsName, List<Map<String, Object>> fileList, Boolean pagingFlg, int i, Integer skipCnt) {
		// Without paging every entry is added. With paging, only positions skipCnt through
		// skipCnt+pageMaxCount-1 are added, so page 2 of 20 keeps positions 20 to 39.
		if (!pagingFlg || (skipCnt <= i && i < skipCnt + pageMaxCount)) {
			absolutePath.add(file.getAbsolutePath());
			contentsName.add(file.getName());
			fileList.add(this.filePropertyMap(file));
		}
	}

	public String getDirPath() {
		return dirPath;
	}

	public void setDirPath(String dirPath) {
		this.dirPath = dirPath;
	}

	public String getDirFileFlg() {
		return dirFileFlg;
	}

	public void setDirFileFlg(String dirFileFlg) {
		this.dirFileFlg = dirFileFlg;
	}

	public Integer getPage() {
		return page;
	}

	public void setPage(Integer page) {
		this.page = page;
	}

	public Integer getPageMaxCount() {
		return pageMaxCount;
	}

	public void setPageMaxCount(Integer pageMaxCount) {
		this.pageMaxCount = pageMaxCount;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFromDate() {
		return fromDate;
	}

	public void setFromDate(String fromDate) {
		this.fromDate = fromDate;
	}

	public String getToDate() {
		return toDate;
	}

	public void setToDate(String toDate) {
		this.toDate = toDate;
	}

	public String getSort() {
		return sort;
	}

	public void setSort(String sort) {
		this.sort = sort;
	}

	public Map<String, Object> getSortMap() {
		return sortMap;
	}

	public void setSortMap(Map<String, Object> sortMap) {
		this.sortMap = sortMap;
	}
}
