/*
 * Creates, updates or deletes a banner record for a tenant, together with its publishing rows and
 * its image file. execute builds a parameter map from paramJson and reads the request values from
 * the ActionDto. When the request has no banner id, it draws a fresh one from a sequence. It then
 * builds one Publishing row for each selected user category or user, deletes or copies the image
 * under the system-setting banner image directory, and, depending on execType, runs SQL files from
 * sqlFileDirPath through Doma commands with the singleton transaction manager. A failure in id
 * allocation or in the image name check returns a result of type "error".
 */
package jp.telnezo.photon.module.banner;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.telnezo.photon.action.ActionParamMap;
import jp.telnezo.photon.action.FileParam;
import jp.telnezo.photon.annotation.DefaultParamSetting;
import jp.telnezo.photon.annotation.ModuleParam;
import jp.telnezo.photon.dao.DomaConfig;
import jp.telnezo.photon.dao.JsonDataDao;
import jp.telnezo.photon.dao.JsonDataDaoImpl;
import jp.telnezo.photon.doma.SqlDeleteQueryFactory;
import jp.telnezo.photon.doma.SqlInsertQueryFactory;
import jp.telnezo.photon.doma.SqlSelectQueryFactory;
import jp.telnezo.photon.doma.SqlUpdateQueryFactory;
import jp.telnezo.photon.dto.ActionDto;
import jp.telnezo.photon.exception.PhotonModuleException;
import jp.telnezo.photon.model.Banner;
import jp.telnezo.photon.model.FileForm;
import jp.telnezo.photon.model.Publishing;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;
import jp.telnezo.photon.module.file.FileCopyModule;
import jp.telnezo.photon.module.file.FileDeleteModule;
import jp.telnezo.photon.util.ParamUtil;
import jp.telnezo.photon.util.SQLUtil;
import jp.telnezo.photon.util.StringUtil;
import jp.telnezo.photon.util.UtilTools;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.converters.BigDecimalConverter;
import org.seasar.doma.MapKeyNamingType;
import org.seasar.doma.internal.jdbc.command.MapResultListHandler;
import org.seasar.doma.jdbc.command.DeleteCommand;
import org.seasar.doma.jdbc.command.InsertCommand;
import org.seasar.doma.jdbc.command.SelectCommand;
import org.seasar.doma.jdbc.command.UpdateCommand;
import org.seasar.doma.jdbc.query.DeleteQuery;
import org.seasar.doma.jdbc.query.InsertQuery;
import org.seasar.doma.jdbc.query.SelectQuery;
import org.seasar.doma.jdbc.query.UpdateQuery;
import org.seasar.doma.jdbc.tx.TransactionManager;

/**
 * バナー情報変更モジュール
 *
 * <p>以下の場合に使用できる。</p>
 * <p>1.新規登録</p>
 * <p>2.変更・削除</p>
 *
 */

public class BannerUpdateModule implements PhotonModule {

	/**
	 * パラメータJSON
	 */
	@ModuleParam(required=true)
	private Map<String, Object> paramJson;

	/**
	 * 処理種別(削除・変更・新規)
	 */
	@ModuleParam(required=true)
	private String execType;

	/**
	 * ファイルフォーム
	 */
	@ModuleParam(required=false)
	private List<FileForm> fileForms;

	/**
	 * SQLファイルディレクトリパス
	 */
	@ModuleParam(required=false)
	@DefaultParamSetting(transferType="dto", transferVal="common.systemsetting.exSqlFileDir.note")
	private String sqlFileDirPath;

	/**
	 * バナー画像ディレクトリパス
	 */
	@ModuleParam(required=false)
	@DefaultParamSetting(transferType="dto", transferVal="common.systemsetting.bannerImageDir.note")
	private String bannerImageDir;

	/**
	 * Steps run in a fixed order: parameter map, id allocation, publishing list, image file work,
	 * bean copy, then SQL. The image is copied or deleted before any SQL runs, and for an execType
	 * other than insert, update or delete the file work still happens but no SQL runs.
	 */
	@Override
	public ModuleResult execute(ModuleContext context) throws PhotonModuleException {
		ActionDto dto = context.getDto();
		ActionParamMap paramMap = dto.getParams();

		//戻り値を定義
		ModuleResult moduleResult = new ModuleResult();

		// DAOクラス
		JsonDataDao dao = new JsonDataDaoImpl();

		//サイトセッティング
		@SuppressWarnings("unchecked")
		Map<String,Object> common =
			(Map<String,Object>) dto.getDataMap().get("common");
		// The casts assume dataMap holds a "common" map that contains a "systemsetting" map; if
		// "common" is missing, the lookup on it throws NullPointerException.
		@SuppressWarnings("unchecked")
		Map<String, Object> systemSettingMap =
			(Map<String, Object>) common.get("systemsetting");

		// LinkedHashMap keeps the paramJson key order; these values are later copied onto the
		// Banner bean by property name.
		Map<String, Object> params = new LinkedHashMap<String, Object>();

		// 選択項目の値を取得
		if (this.paramJson != null) {
			Map<String, String> paramInfo = null;
			// Each paramJson value must be a map with "type" and "val" strings; both go with the
			// dto to ParamUtil.getParamValueByType, and its result is stored under the same key.
			for (Map.Entry<String, Object> input : this.paramJson.entrySet()) {
				paramInfo = (Map<String, String>) input.getValue();
				params.put(input.getKey(), ParamUtil.getParamValueByType(paramInfo.get("type"), paramInfo.get("val"), dto));
			}
		}

		// 特殊文字をエスケープ
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			// Only values of existing keys are replaced, which is not a structural change, so
			// updating the map inside this loop does not throw; every value must be a String or
			// null, or the cast fails.
			String key = entry.getKey();
			params.put(key, StringUtil.escapeJsonStr((String)params.get(key)));
		}

		//新規登録か判断
		boolean isNewRegist = false;

		//現在日時を取得
		String nowDatetime = SQLUtil.getNowDatetime();
		//ログイン管理者ユーザを取得
		String loginUserName = SQLUtil.getLoginAdminUserName(dto);

		//テナントIDを取得
		String tenantId = paramMap.get("_init.tenant_id");

		// An empty banner id marks a new registration, and the sequence loop below then supplies
		// the id.
		String bannerId = paramMap.get("bannerInfo.bannerId");

		//バナーIDが未設定の場合以下の処理を実行
		// 1.新規登録フラグを立てる
		// 2.シーケンス取得
		// 3.バナーIDが重複しないか
		if(UtilTools.isEmpty(bannerId)){
			//新規登録フラグを立てる
			isNewRegist = true;

			// トランザクション
			TransactionManager tm = DomaConfig.singleton().getTransactionManager();
			//フラグ
			boolean isFree = false;

			//未使用のバナーIDがとれるまでループ
			while (!isFree) {
				//初期値設定
				isFree = true;
				//シーケンス取得
				List<Map<String, Object>> seqList = dao.getSeqSfNextVal(tenantId, "banner", "banner_id");
				// No sequence row ends the module with an error before any file or database work.
				if (seqList == null || seqList.isEmpty()) {
					// エラー処理
					moduleResult.setResultType("error");
					return moduleResult;
				}
				// For example, a first row {seq=15} gives bannerId "15".
				bannerId = StringUtil.defaultString(String.valueOf(seqList.get(0).get("seq")));
				// バナー情報の取得
				SqlSelectQueryFactory selectFactory = SqlSelectQueryFactory.newInstance();
				HashMap<String,Object> selectBannerInfoParamMap = new HashMap<String, Object>();
				selectBannerInfoParamMap.put("tenantId", SQLUtil.toSubMap(tenantId));
				selectBannerInfoParamMap.put("bannerId", SQLUtil.toSubMap(StringUtil.defaultString(bannerId)));
				SelectQuery selectBannerInfoQuery =
					selectFactory.createSelectQueryFromFile(selectBannerInfoParamMap, context.getDto(),
															sqlFileDirPath, "aec20/banner/selectBannerInfoByBannerId.sql");
				selectBannerInfoQuery.prepare();
				// Looks up an existing banner with this tenant and id.
				List<Map<String, Object>> bannerInfo = tm.required(() -> {
					SelectCommand<List<Map<String, Object>>> command = new SelectCommand<List<Map<String, Object>>>(selectBannerInfoQuery, new MapResultListHandler(MapKeyNamingType.NONE));
					return command.execute();
				});
				//バナー情報が既に存在する場合はフラグをfalseにして再度採番する
				if (!bannerInfo.isEmpty()) {
					// A found row sends the loop back for the next sequence value, so the loop
					// ends only on an id with no existing row.
					isFree = false;
				}
			}
		}
		// 公開設定（PUBLISHING）の作成
		List<Publishing> bannerPublishingList = new ArrayList<Publishing>();

		//ユーザーカテゴリ(1)の公開登録作成
		String[] selectedUserCategories1 = paramMap.getValues("bannerInfo.selectedUserCategories1");
		// rowNum numbers rows within one category and restarts at 1 for each. For example,
		// categories1 {A,B} and users {u1} give (1,1,A), (1,2,B) and (4,1,u1) as (category number,
		// row number, code).
		int rowNum = 1;
		if (selectedUserCategories1 != null && selectedUserCategories1.length > 0) {
			for (String userCategory : selectedUserCategories1) {
				Publishing publishing = new Publishing();
				// The id is the request or sequence bannerId, converted with 0 as the fallback
				// argument.
				publishing.setId(StringUtil.toInteger(bannerId, 0));
				publishing.setUserCategoryNum(Integer.parseInt(UserCategoryNum.USER_CATEGORY_1));
				publishing.setUserCategoryNumRen(rowNum);
				publishing.setUserCategoryCd(userCategory);
				publishing.setUpdateUserName(loginUserName);
				publishing.setUpdateDatetime(nowDatetime);
				publishing.setUpdateDiv(1);
				publishing.setInsertUserName(loginUserName);
				publishing.setInsertDatetime(nowDatetime);
				publishing.setInsertDiv(1);
				bannerPublishingList.add(publishing);
				rowNum++;
			}
		}

		//ユーザーカテゴリ(2)の公開登録作成
		String[] selectedUserCategories2 = paramMap.getValues("bannerInfo.selectedUserCategories2");
		rowNum = 1;
		if (selectedUserCategories2 != null && selectedUserCategories2.length > 0) {
			for (String userCategory : selectedUserCategories2) {
				Publishing publishing = new Publishing();
				publishing.setId(StringUtil.toInteger(bannerId, 0));
				publishing.setUserCategoryNum(Integer.parseInt(UserCategoryNum.USER_CATEGORY_2));
				publishing.setUserCategoryNumRen(rowNum);
				publishing.setUserCategoryCd(userCategory);
				publishing.setUpdateUserName(loginUserName);
				publishing.setUpdateDatetime(nowDatetime);
				publishing.setUpdateDiv(1);
				publishing.setInsertUserName(loginUserName);
				publishing.setInsertDatetime(nowDatetime);
				publishing.setInsertDiv(1);
				bannerPublishingList.add(publishing);
				rowNum++;
			}
		}

		//ユーザーカテゴリ(3)の公開登録作成
		String[] selectedUserCategories3 = paramMap.getValues("bannerInfo.selectedUserCategories3");
		rowNum = 1;
		if (selectedUserCategories3 != null && selectedUserCategories3.length > 0) {
			for (String userCategory : selectedUserCategories3) {
				Publishing publishing = new Publishing();
				publishing.setId(StringUtil.toInteger(bannerId, 0));
				publishing.setUserCategoryNum(Integer.parseInt(UserCategoryNum.USER_CATEGORY_3));
				publishing.setUserCategoryNumRen(rowNum);
				publishing.setUserCategoryCd(userCategory);
				publishing.setUpdateUserName(loginUserName);
				publishing.setUpdateDatetime(nowDatetime);
				publishing.setUpdateDiv(1);
				publishing.setInsertUserName(loginUserName);
				publishing.setInsertDatetime(nowDatetime);
				publishing.setInsertDiv(1);
				bannerPublishingList.add(publishing);
				rowNum++;
			}
		}

		//ユーザーの公開登録作成
		String[] selectedUsers = paramMap.getValues("bannerInfo.selectedUsers");
		rowNum = 1;
		if (selectedUsers != null && selectedUsers.length > 0) {
			for (String user : selectedUsers) {
				Publishing publishing = new Publishing();
				publishing.setId(StringUtil.toInteger(bannerId, 0));
				publishing.setUserCategoryNum(Integer.parseInt(UserCategoryNum.USER));
				publishing.setUserCategoryNumRen(rowNum);
				// User rows fill userCd instead of userCategoryCd.
				publishing.setUserCd(user);
				publishing.setUpdateUserName(loginUserName);
				publishing.setUpdateDatetime(nowDatetime);
				publishing.setUpdateDiv(1);
				publishing.setInsertUserName(loginUserName);
				publishing.setInsertDatetime(nowDatetime);
				publishing.setInsertDiv(1);
				bannerPublishingList.add(publishing);
				rowNum++;
			}
		}


		/*
		 * 画像に関する処理
		 */

		//共通 - バナー画像ディレクトリ
		String commonBannerImageDir =
			(String) ((Map<String, Object>)systemSettingMap.get("bannerImageDir")).get("note");

		String imagePath = (String) params.get("imagePath");
		String imageDelFlg = (String) params.get("imageDelFlg");
		String imageFileName = "";
		// バナー画像ファイル名を取得
		if (!UtilTools.isEmpty(imagePath)) {
			// Only the extension of imagePath is kept, so the stored name is the banner id plus
			// that extension. For example, bannerId 15 and imagePath "photo.final.png" give
			// "15.png".
			imageFileName = bannerId + "." + getSuffix(imagePath);
		}

		// バナー画像ファイルはバナー画像ディレクトリ直下のみ扱う
		if (!UtilTools.isEmpty(commonBannerImageDir) &&
			!UtilTools.isEmpty(imageFileName) &&
			!isDirectChild(commonBannerImageDir, imageFileName)) {
			// エラー処理
			moduleResult.setResultType("error");
			// The early return happens before any file deletion, copy or SQL, so a rejected name
			// changes nothing.
			return moduleResult;
		}

		//削除チェックがついている場合
		if (imageDelFlg != null && "1".equals(imageDelFlg)) {
			// 画像に関する値を空にする
			params.put("imagePath", "");

			// ファイル削除
			// 画像ディレクトリと画像ファイルが共に存在する場合に実施する
			if (!UtilTools.isEmpty(commonBannerImageDir) &&
				!UtilTools.isEmpty(imageFileName)) {

				// ファイル削除
				FileDeleteModule fileDeleteModule = new FileDeleteModule();
				// The file to delete is named from the submitted imagePath. With the flag set but
				// no imagePath, no file is removed, yet an empty image name is still stored.
				fileDeleteModule.setDirPath(commonBannerImageDir);
				fileDeleteModule.setFileName(imageFileName);
				fileDeleteModule.execute(context);
			}
			// 削除した画像名をバナー情報に残さない
			imageFileName = "";
		} else {
			//画像名がからでなければ、処理を実施する
			if (!UtilTools.isEmpty(imageFileName)) {
				// 画像の存在確認
				FileParam bannerImageParam = dto.getParams().getFile("bannerInfo.bannerImage");
				// The upload is copied only when the request holds a file under
				// bannerInfo.bannerImage. Without one, the banner still records the name built
				// from imagePath.
				if (bannerImageParam != null) {
					//バナー画像を取得
					File bannerImage = bannerImageParam.getFile();

					//バナー画像とバナー画像ディレクトリが共に存在する場合に実施
					if (bannerImage != null && !UtilTools.isEmpty(commonBannerImageDir)) {
						//移動元ファイル
						String srcFileName = bannerImage.getPath();
						//移動先先ディレクトリ
						String destDirPath = commonBannerImageDir;
						//移動先ファイル名
						String destFileName = imageFileName;

						// The uploaded file's path is the source, and the id-based name is the
						// target inside the banner image directory.
						FileCopyModule fileCopyModule = new FileCopyModule();
						fileCopyModule.setSrcFilePath(srcFileName);
						fileCopyModule.setDestDirPath(destDirPath);
						fileCopyModule.setDestFilePath(destFileName);
						fileCopyModule.execute(context);
					}
				}
			}
		}

		// トランザクション
		TransactionManager tm = DomaConfig.singleton().getTransactionManager();


		//BeanにMapから値を代入
		Banner banner = new Banner();
		try{
			//BigDecimalは変換できない値をnullとするコンバータを登録して実施する（終わったら解除する）
			ConvertUtils.register(new BigDecimalConverter(null), BigDecimal.class);
			// copyProperties matches params keys to Banner properties by name. The BigDecimal
			// converter registered above turns unconvertible numeric text into null instead of
			// throwing, and deregister restores the default converters.
			BeanUtils.copyProperties(banner, params);
			ConvertUtils.deregister();
		}
		catch(Exception e){
			//変換に失敗したら
			e.printStackTrace();
		}

		//バナー情報更新
		if("insert".equals(execType) || "update".equals(execType)){

			//パラメータ取得
			String startDate = (String) params.get("startDate");
			// Each date and time pair is joined with one space, so "D" and "T" give "D T". A
			// missing part appears as the text "null" through string concatenation.
			String startDateTime = (String) params.get("startDateTime");
			String endDate = (String) params.get("endDate");
			String endDateTime = (String) params.get("endDateTime");
			//対象日時セット
			banner.setStartDate(startDate + " " + startDateTime);
			banner.setEndDate(endDate + " " + endDateTime);
			//画像名セット
			banner.setBannerImage(imageFileName);
			// アップデート情報をセット
			banner.setUpdateDatetime(nowDatetime);
			// Insert and update both set the insert and update audit fields;
			// createBannerInfoParams receives isNewRegist along with the bean.
			banner.setUpdateUserName(loginUserName);
			banner.setUpdateDiv(1);
			banner.setInsertDatetime(nowDatetime);
			banner.setInsertUserName(loginUserName);
			banner.setInsertDiv(1);

			//データ処理（新規登録の場合:INSERT、変更の場合:UPDATE）
			if (isNewRegist) {
				// DB操作処理
				banner.setBannerId(StringUtil.toInteger(bannerId));
				SqlInsertQueryFactory insertFactory = SqlInsertQueryFactory.newInstance();
				HashMap<String,Object> insertBannerInfoParamMap = SQLUtil.createBannerInfoParams(tenantId, banner, isNewRegist);
				InsertQuery insertBannerInfoQuery =
					insertFactory.createInsertQueryFromFile(insertBannerInfoParamMap, context.getDto(),
															sqlFileDirPath, "aec20/banner/insertBannerInfo.sql");
				// prepare must run before the command executes the query.
				insertBannerInfoQuery.prepare();
				int iInsertRet = tm.required(() -> {
					InsertCommand command = new InsertCommand(insertBannerInfoQuery);
					return command.execute();
				});
			} else {
				//UPDATE
				SqlUpdateQueryFactory updateFactory = SqlUpdateQueryFactory.newInstance();
				HashMap<String,Object> updateBannerInfoParamMap = SQLUtil.createBannerInfoParams(tenantId, banner, isNewRegist);
				UpdateQuery updateBannerInfoQuery =
					updateFactory.createUpdateQueryFromFile(updateBannerInfoParamMap, context.getDto(),
															sqlFileDirPath, "aec20/banner/updateBannerInfo.sql");
				updateBannerInfoQuery.prepare();
				int iUpdateRet = tm.required(() -> {
					UpdateCommand command = new UpdateCommand(updateBannerInfoQuery);
					return command.execute();
				});
			}

			// 前の公開識別情報を削除する
			SqlDeleteQueryFactory deleteFactory = SqlDeleteQueryFactory.newInstance();
			// Existing publishing rows for this tenant, process division "banner" and bean banner
			// id are removed first, so the rows inserted next replace rather than add to them. An
			// empty selection therefore leaves the banner with no publishing rows.
			HashMap<String,Object> deleteBannerPubParamMap = new HashMap<String,Object>();
			deleteBannerPubParamMap.put("tenantId", SQLUtil.toSubMap(tenantId));
			deleteBannerPubParamMap.put("procDiv", SQLUtil.toSubMap("banner"));
			deleteBannerPubParamMap.put("bannerId", SQLUtil.toSubMap(StringUtil.defaultString(banner.getBannerId())));
			DeleteQuery deleteBannerPubQuery =
				deleteFactory.createDeleteQueryFromFile(deleteBannerPubParamMap, context.getDto(), sqlFileDirPath, "aec20/publish/deletePublishById.sql");
			deleteBannerPubQuery.prepare();
			int iDeleteRet = tm.required(() -> {
				DeleteCommand command = new DeleteCommand(deleteBannerPubQuery);
				return command.execute();
			});

			// 公開処理をINSERT
			SqlInsertQueryFactory insertFactory = SqlInsertQueryFactory.newInstance();
			// Each Publishing row gets its own insert, and each is passed to tm.required
			// separately.
			for (Publishing bannerPub : bannerPublishingList) {
				HashMap<String,Object> insertBannerPubParamMap = SQLUtil.createInsertPubParams(tenantId, bannerPub, "banner");
				InsertQuery insertBannerPubQuery =
					insertFactory.createInsertQueryFromFile(insertBannerPubParamMap, context.getDto(), sqlFileDirPath, "aec20/publish/insertPublishById.sql");
				insertBannerPubQuery.prepare();
				int iPubInsertRet = tm.required(() -> {
					InsertCommand command = new InsertCommand(insertBannerPubQuery);
					return command.execute();
				});
			}
		}

		//バナー情報削除
		else if ("delete".equals(execType)) {

			//--- バナー情報の削除
			SqlSelectQueryFactory deleteFactory = SqlSelectQueryFactory.newInstance();
			// Deletion is keyed on the banner id copied from params into the bean, not on the
			// bannerInfo.bannerId request value.
			HashMap<String,Object> deleteBannerInfoParamMap = new HashMap<String,Object>();
			deleteBannerInfoParamMap.put("tenantId", SQLUtil.toSubMap(tenantId));
			deleteBannerInfoParamMap.put("bannerId", SQLUtil.toSubMap(StringUtil.defaultString(banner.getBannerId())));
			SelectQuery deleteBannerInfoQuery =
				deleteFactory.createSelectQueryFromFile(deleteBannerInfoParamMap, context.getDto(), sqlFileDirPath, "aec20/banner/deleteBannerInfo.sql");
			deleteBannerInfoQuery.prepare();
			List<Map<String, Object>> bannerInfoList = tm.required(() -> {
				SelectCommand<List<Map<String, Object>>> command =
					new SelectCommand<List<Map<String, Object>>>(deleteBannerInfoQuery, new MapResultListHandler(MapKeyNamingType.NONE));
				return command.execute();
			});

		}

		// Only the early returns set "error"; reaching here leaves the result type as constructed.
		return moduleResult;
	}

	/**
	 * These string codes are parsed with Integer.parseInt into the publishing userCategoryNum: 1
	 * to 3 for user categories, 4 for individual users.
	 */
	public static class UserCategoryNum {
		/** ユーザーカテゴリ番号 */
		public static final String USER_CATEGORY_1 = "1";
		public static final String USER_CATEGORY_2 = "2";
		public static final String USER_CATEGORY_3 = "3";
		public static final String USER = "4";
	}

	/**
	 * 拡張子名を取得します。
	 *
	 * @param fileName		ファイル名
	 * @return		拡張子
	 */
	private String getSuffix(String fileName) {
		if (fileName == null) {
			return null;
		}
		// 最後の ドット「.」の位置
		int point = fileName.lastIndexOf(".");
		// Returns the text after the last dot, so "a.b.png" gives "png", and a name with no dot
		// comes back whole. A dot in a directory part gives a suffix with a slash: "img.v2/pic"
		// gives "v2/pic", which isDirectChild then rejects.
		if (point != -1) {
			return fileName.substring(point + 1);
		}
		return fileName;
	}

	/**
	 * ファイルがディレクトリ直下に位置するか判定します。
	 *
	 * @param dirPath		ディレクトリパス
	 * @param fileName		ファイル名
	 * @return		直下に位置する場合true
	 */
	private boolean isDirectChild(String dirPath, String fileName) {
		try {
			// Canonical paths resolve "..", "." and separators in fileName before the comparison.
			File baseDir = new File(dirPath).getCanonicalFile();
			File target = new File(baseDir, fileName).getCanonicalFile();
			// For example, "15.png" resolves to baseDir/15.png, whose parent is baseDir, while
			// "v2/pic" has parent baseDir/v2 and fails.
			return baseDir.equals(target.getParentFile());
		} catch (IOException e) {
			// A path that cannot be resolved counts as not a direct child, which makes execute
			// return an error.
			return false;
		}
	}

	/**
	 * 拡張子名を取得します（未使用の互換用処理）。
	 */
	@SuppressWarnings("unused")
	private String getSuffixUnused(String fileName) {
		if (fileName == null) {
			return null;
		}
		// 最後の ドット「.」の位置
		int point = fileName.lastIndexOf(".");
		if (point != -1) {
			return fileName.substring(point + 1);
		}
		return fileName;
	}

	public Map<String, Object> getParamJson(){
		return paramJson;
	}

	/**
	 * Each value must be a map with "type" and "val" entries, because execute casts it that way.
	 */
	public void setParamJson(Map<String, Object> paramJson){
		this.paramJson = paramJson;
	}

	public List<FileForm> getFileForms(){
		return fileForms;
	}

	public void setFileForms(List<FileForm> fileForms){
		this.fileForms = fileForms;
	}

	public String getSqlFileDirPath(){
		return sqlFileDirPath;
	}

	/**
	 * This directory goes to every SQL factory call, together with the relative .sql file names.
	 */
	public void setSqlFileDirPath(String sqlFileDirPath){
		this.sqlFileDirPath = sqlFileDirPath;
	}

	public String getBannerImageDir(){
		return bannerImageDir;
	}

	public void setBannerImageDir(String bannerImageDir){
		this.bannerImageDir = bannerImageDir;
	}

	public String getExecType(){
		return execType;
	}

	/**
	 * Only "insert", "update" and "delete" select a database branch in execute, matched
	 * case-sensitively with equals.
	 */
	public void setExecType(String execType){
		this.execType = execType;
	}

}
