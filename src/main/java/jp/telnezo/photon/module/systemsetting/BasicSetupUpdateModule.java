/*
 * Saves the basic system settings. Each entry of paramJson is first resolved into a value through
 * ParamUtil. Then, for each of the three logos (site, maintenance, my-company), the stored image
 * is deleted when that logo's delete flag is "1"; otherwise an uploaded file is copied into the
 * configured directory. isInsideDir guards every delete and copy. Last, every resolved key is
 * written as a setting: execType "update" runs one SQL update per key, and "merge" runs
 * JsonDataDao merges in one transaction, skipping excluded keys. Any other execType writes no
 * settings, though the file steps have already run.
 */
package jp.telnezo.photon.module.systemsetting;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.telnezo.photon.action.FileParam;
import jp.telnezo.photon.annotation.DefaultParamSetting;
import jp.telnezo.photon.annotation.ModuleParam;
import jp.telnezo.photon.dao.DomaConfig;
import jp.telnezo.photon.dao.JsonDataDao;
import jp.telnezo.photon.dao.JsonDataDaoImpl;
import jp.telnezo.photon.doma.SqlUpdateQueryFactory;
import jp.telnezo.photon.dto.ActionDto;
import jp.telnezo.photon.exception.PhotonModuleException;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;
import jp.telnezo.photon.module.file.FileCopyModule;
import jp.telnezo.photon.module.file.FileDeleteModule;
import jp.telnezo.photon.util.JsonUtil;
import jp.telnezo.photon.util.ParamUtil;
import jp.telnezo.photon.util.SQLUtil;
import jp.telnezo.photon.util.StringUtil;
import jp.telnezo.photon.util.UtilTools;

import org.apache.commons.collections.CollectionUtils;
import org.seasar.doma.jdbc.command.UpdateCommand;
import org.seasar.doma.jdbc.query.UpdateQuery;
import org.seasar.doma.jdbc.tx.TransactionManager;

/**
 * 基本設定保存モジュールクラス.
 * <p>基本設定を保存する
 *
 */
public class BasicSetupUpdateModule implements PhotonModule{

	/** 引数paramJson. */
	@ModuleParam(required = true)
	private Map<String, Object> paramJson;

	/** 引数execType. */
	@ModuleParam(required = true)
	private String execType;

	/**
	 * Optional. The annotation names the dto value common.systemsetting.exSqlFileDir.note as its
	 * default source. Only update mode uses it, as the directory of the SQL file.
	 */
	@ModuleParam(required = false)
	@DefaultParamSetting(transferType = "dto", transferVal = "common.systemsetting.exSqlFileDir.note")
	/** 引数sqlFileDirPath. */
	private String sqlFileDirPath;

	/** 引数userName. */
	@ModuleParam(required = false)
	private String userName;

	/** 引数excludeKeyMapList. */
	@ModuleParam(required = false)
	private List<Map<String,Object>> excludeKeyMapList;


	/* (非 Javadoc)
	 * @see jp.telnezo.photon.module.PhotonModule#execute(jp.telnezo.photon.module.ModuleContext)
	 */
	@Override
	public ModuleResult execute(ModuleContext context) throws PhotonModuleException {
		ActionDto dto = context.getDto();
		ModuleResult moduleResult = new ModuleResult();

		// The dto data map must hold common.systemsetting, or a NullPointerException is thrown
		// before any work is done.
		Map<String, Object> common = (Map<String, Object>)dto.getDataMap().get("common");
		Map<String, Object> systemSettingMap = (Map<String, Object>) common.get("systemsetting");
		// Stays null when no exclude list is given; each entry is resolved against the dto to a
		// key name, and only merge mode reads the result.
		List<String> excludeKeyList = null;
		if(!CollectionUtils.isEmpty(excludeKeyMapList)) {
			excludeKeyList = new ArrayList<String>();
			for(Map<String,Object> mp : excludeKeyMapList) {
				excludeKeyList.add( ParamUtil.getParamStrValueByType(mp, dto) );
			}
		}

		// A LinkedHashMap keeps paramJson's order, so settings are written in the order they were
		// sent.
		Map<String, Object> params = new LinkedHashMap<String, Object>();

		if( paramJson != null ){
			Map<String, String> paramInfo = null;
			// 各パラメーターを順番に処理
			for(Map.Entry<String, Object> input : paramJson.entrySet()) {
				// Each value must be a map with "type" and "val" entries; any other value fails
				// this cast.
				paramInfo = (Map<String, String>) input.getValue();
				// 各パラメータの型にあった値を取り出す
				params.put(input.getKey(), ParamUtil.getParamValueByType(paramInfo.get("type"),paramInfo.get("val"), dto));
			}
		}

		// 各設定用テーブルで登録済みのデータ格納ディレクトリパス、格納パスと保存先ディレクトリパス(中間ディレクトリを含む)を取得
		String commonSiteLogoImgDir = (String) ((Map<String, Object>) systemSettingMap.get("siteLogoImgDir")).get("note");
		// Each stored setting is a map whose "note" holds the value, so a missing key here throws
		// NullPointerException.
		String commonSiteLogoImgPath = (String) ((Map<String, Object>) systemSettingMap.get("siteLogoImgPath")).get("note");
		String commonMainteLogoImgDir = (String) ((Map<String, Object>) systemSettingMap.get("mainteLogoImgDir")).get("note");
		String commonMainteLogoImgPath = (String) ((Map<String, Object>) systemSettingMap.get("mainteLogoImgPath")).get("note");
		String commonMyCompanyLogoImgDir = (String) ((Map<String, Object>) systemSettingMap.get("myCompanyLogoImgDir")).get("note");
		String commonMyCompanyLogoImgPath = (String) ((Map<String, Object>) systemSettingMap.get("myCompanyLogoImgPath")).get("note");
		// These are the new paths from the request, used as copy targets; the stored paths above
		// are the ones deleted.
		String siteLogoImgPath = (String) params.get("siteLogoImgPath");
		String mainteLogoImgPath = (String) params.get("mainteLogoImgPath");
		String myCompanyLogoImgPath = (String) params.get("myCompanyLogoImgPath");

		TransactionManager tm = DomaConfig.singleton().getTransactionManager();
		JsonDataDao dao = new JsonDataDaoImpl();

		// 管理サイトのサイトロゴを削除する設定の場合、保存ディレクトリ内のサイトロゴ画像を削除
		String siteLogoImageDelFlg = (String) params.get("siteLogoImageDelFlg");
		// A delete flag of "1" empties the saved path and ignores any upload for this logo.
		if( siteLogoImageDelFlg != null&& "1".equals(siteLogoImageDelFlg)){
			params.put("siteLogoImgPath", "");

			// 設定テーブルに登録済みのデータ格納ディレクトリパス、格納パスのどちらかが空の場合は登録済みデータ無しとして削除処理をスキップ
			if( !UtilTools.isEmpty(commonSiteLogoImgDir) && !UtilTools.isEmpty(commonSiteLogoImgPath) && isInsideDir(commonSiteLogoImgDir, commonSiteLogoImgPath)) {
				// The delete uses the stored directory and stored path, so it removes the file the
				// previous setting pointed to.
				FileDeleteModule fileDeleteModule = new FileDeleteModule();
				fileDeleteModule.setDirPath(commonSiteLogoImgDir);
				fileDeleteModule.setFileName(commonSiteLogoImgPath);
				fileDeleteModule.execute(context);
			}
		}else{
			// A request path is saved even without an upload; the copy only happens when a file
			// arrives and the path resolves inside the stored directory.
			FileParam siteLogoImageParam = dto.getParams().getFile("basicSetup.siteLogoImage");
			if( siteLogoImageParam != null ){
				File siteLogoImage = siteLogoImageParam.getFile();
				if(siteLogoImage != null) {
					// 設定値に格納ディレクトリパス、保存先パスのどちらかが空の場合はコピー処理をスキップ
					if( !UtilTools.isEmpty(commonSiteLogoImgDir) && !UtilTools.isEmpty(siteLogoImgPath) && isInsideDir(commonSiteLogoImgDir, siteLogoImgPath)) {
						FileCopyModule fileCopyModule = new FileCopyModule();
						fileCopyModule.setSrcFilePath(siteLogoImage.getPath());
						fileCopyModule.setDestDirPath(commonSiteLogoImgDir);
						fileCopyModule.setDestFilePath(siteLogoImgPath);
						fileCopyModule.execute(context);
					}
				}
			}
		}

		// 管理サイトのメンテロゴを削除する設定の場合、保存ディレクトリ内のメンテロゴ画像を削除
		String mainteLogoImageDelFlg = (String) params.get("mainteLogoImageDelFlg");
		// Same delete-or-copy sequence as the site logo, for the maintenance logo.
		if( mainteLogoImageDelFlg != null&& "1".equals(mainteLogoImageDelFlg)){
			params.put("mainteLogoImgPath", "");

			// 設定テーブルに登録済みのデータ格納ディレクトリパス、格納パスのどちらかが空の場合は登録済みデータ無しとして削除処理をスキップ
			if( !UtilTools.isEmpty(commonMainteLogoImgDir) && !UtilTools.isEmpty(commonMainteLogoImgPath) && isInsideDir(commonMainteLogoImgDir, commonMainteLogoImgPath)) {
				FileDeleteModule fileDeleteModule = new FileDeleteModule();
				fileDeleteModule.setDirPath(commonMainteLogoImgDir);
				fileDeleteModule.setFileName(commonMainteLogoImgPath);
				fileDeleteModule.execute(context);
			}
		}else{
			FileParam mainteLogoImageParam = dto.getParams().getFile("basicSetup.mainteLogoImage");
			if( mainteLogoImageParam != null ){
				File mainteLogoImage = mainteLogoImageParam.getFile();
				if(mainteLogoImage != null) {
					// 設定値に格納ディレクトリパス、保存先パスのどちらかが空の場合はコピー処理をスキップ
					if( !UtilTools.isEmpty(commonMainteLogoImgDir) && !UtilTools.isEmpty(mainteLogoImgPath) && isInsideDir(commonMainteLogoImgDir, mainteLogoImgPath)) {
						FileCopyModule fileCopyModule = new FileCopyModule();
						fileCopyModule.setSrcFilePath(mainteLogoImage.getPath());
						fileCopyModule.setDestDirPath(commonMainteLogoImgDir);
						fileCopyModule.setDestFilePath(mainteLogoImgPath);
						fileCopyModule.execute(context);
					}
				}
			}
		}

		// 管理サイトの自社ロゴを削除する設定の場合、保存ディレクトリ内の自社ロゴ画像を削除
		String myCompanyLogoImageDelFlg = (String) params.get("myCompanyLogoImageDelFlg");
		// Same delete-or-copy sequence again, for the my-company logo.
		if( myCompanyLogoImageDelFlg != null&& "1".equals(myCompanyLogoImageDelFlg)){
			params.put("myCompanyLogoImgPath", "");

			// 設定テーブルに登録済みのデータ格納ディレクトリパス、格納パスのどちらかが空の場合は登録済みデータ無しとして削除処理をスキップ
			if( !UtilTools.isEmpty(commonMyCompanyLogoImgDir) && !UtilTools.isEmpty(commonMyCompanyLogoImgPath) && isInsideDir(commonMyCompanyLogoImgDir, commonMyCompanyLogoImgPath)) {
				FileDeleteModule fileDeleteModule = new FileDeleteModule();
				fileDeleteModule.setDirPath(commonMyCompanyLogoImgDir);
				fileDeleteModule.setFileName(commonMyCompanyLogoImgPath);
				fileDeleteModule.execute(context);
			}

		}else{
			FileParam myCompanyLogoImageParam = dto.getParams().getFile("basicSetup.myCompanyLogoImage");
			if( myCompanyLogoImageParam != null ){
				File myCompanyLogoImage = myCompanyLogoImageParam.getFile();
				if(myCompanyLogoImage != null) {
					// 設定値に格納ディレクトリパス、保存先パスのどちらかが空の場合はコピー処理をスキップ
					if( !UtilTools.isEmpty(commonMyCompanyLogoImgDir) && !UtilTools.isEmpty(myCompanyLogoImgPath) && isInsideDir(commonMyCompanyLogoImgDir, myCompanyLogoImgPath)) {
						FileCopyModule fileCopyModule = new FileCopyModule();
						fileCopyModule.setSrcFilePath(myCompanyLogoImage.getPath());
						fileCopyModule.setDestDirPath(commonMyCompanyLogoImgDir);
						fileCopyModule.setDestFilePath(myCompanyLogoImgPath);
						fileCopyModule.execute(context);
					}
				}
			}
		}

		String nowDatetime = SQLUtil.getNowDatetime();
		String loginUserName = SQLUtil.getLoginAdminUserName(dto);
		// tenantId is itself a key of params, so the loops below also write it, and the delete
		// flags, as setting rows unless excluded in merge mode.
		String tenantId = StringUtil.defaultString(params.get("tenantId"));

		if( "update".equals(execType) ){
			SqlUpdateQueryFactory updateFactory  = SqlUpdateQueryFactory.newInstance();
			// Each key runs in its own required call, so with no outer transaction a failure on
			// one key leaves the earlier keys written. Every value must be a String or the cast
			// fails.
			for(String id : params.keySet()){
				String note = StringUtil.escapeJsonStr((String) params.get(id));
				HashMap<String, Object> updateSystemSettingParamMap = SQLUtil.createUpdateSystemSettingParams(
																								tenantId,
																								id,
																								note,
																								nowDatetime,
																								loginUserName
																							);

				// The SQL file is looked up under sqlFileDirPath, which may have come from the dto
				// default.
				UpdateQuery updateSystemSettingQuery = updateFactory.createUpdateQueryFromFile(updateSystemSettingParamMap , context.getDto(), sqlFileDirPath, "aec20/systemsetting/updateSystemSetting.sql");
				// The query must be prepared before the UpdateCommand can execute it.
				updateSystemSettingQuery.prepare();
				tm.required(() -> {
					UpdateCommand command = new UpdateCommand(updateSystemSettingQuery);
					return command.execute();
				});
			}
		}else if("merge".equals(execType)){
			// update or insert(マージ更新)
			final String editTableCd = "systemsetting";
			// A copy is taken so the lambda captures a final variable; null still means nothing is
			// excluded.
			final List<String> fExcludeKeyList = excludeKeyList==null?null:new ArrayList<>(excludeKeyList);
			// All merges share one transaction, and the key columns are read once for this tenant
			// and table and then reused for every key.
			tm.required(() -> {
				Map<String,Object> key = dao.getKeyColumns(tenantId, editTableCd);
				for(final String id : params.keySet()){
					// This reduces to: write the key unless the exclude list contains it.
					if(CollectionUtils.isEmpty(fExcludeKeyList) || (!CollectionUtils.isEmpty(fExcludeKeyList) && !fExcludeKeyList.contains(id))) {
						// Each setting is sent as a JSON object holding id and the escaped note.
						final Map<String,Object> mp = new HashMap<String,Object>(){{
							put("id",id);
							put("note",StringUtil.escapeJsonStr((String) params.get(id)));
						}};
						// The modifying user is the userName parameter, not the logged-in name
						// used in update mode.
						dao.updateMergeEditTableData(tenantId, editTableCd, userName/*modify_user*/, JsonUtil.mapToJson(mp), (String)key.get("val") );
					}

				}
				// The lambda's return value is not used.
				return 0;
			});

		}

		// The result carries no data; callers only learn that no exception was thrown.
		return moduleResult;
	}

	/**
	 * Canonical resolution removes ".." and follows symlinks before the check. Example: dir
	 * "/data/logo" with path "../etc/x" becomes "/data/etc/x", which does not start with
	 * "/data/logo", so the result is false. Path.startsWith compares whole name elements, so
	 * "/data/logo2/a" is also rejected.
	 */
	private static boolean isInsideDir(String dirPath, String filePath) {
		try {
			File base = new File(dirPath).getCanonicalFile();
			File target = new File(base, filePath).getCanonicalFile();
			return target.toPath().startsWith(base.toPath());
		} catch (IOException e) {
			// A failed resolution counts as outside, so the file step is skipped.
			return false;
		}
	}

	/**
	 * Plain accessors; execute reads the fields directly rather than through these.
	 */
	public Map<String, Object> getParamJson() {
		return paramJson;
	}

	public void setParamJson(Map<String, Object> paramJson) {
		this.paramJson = paramJson;
	}

	public String getSqlFileDirPath() {
		return sqlFileDirPath;
	}

	public void setSqlFileDirPath(String sqlFileDirPath) {
		this.sqlFileDirPath = sqlFileDirPath;
	}
	public String getExecType() {
		return execType;
	}

	public void setExecType(String execType) {
		this.execType = execType;
	}
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public List<Map<String,Object>> getExcludeKeyMapList() {
		return excludeKeyMapList;
	}

	public void setExcludeKeyMapList(List<Map<String,Object>> excludeKeyMapList) {
		this.excludeKeyMapList = excludeKeyMapList;
	}
}
