/*
 * Builds an item record from JSON parameters resolved against the request DTO. Inside one
 * transaction it then inserts, updates or deletes the item row according to execType, rebuilds the
 * item's attached-file rows, and inserts, updates or deletes its stock-threshold row. While
 * walking the file forms it moves uploaded images into, or deletes them from, the image directory.
 * The framework must set the annotated fields before execute runs; file work happens in
 * setImageInfo and database work through one JsonDataDao.
 */
package jp.telnezo.photon.module.item;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.telnezo.photon.annotation.DefaultParamSetting;
import jp.telnezo.photon.annotation.ModuleParam;
import jp.telnezo.photon.dao.DomaConfig;
import jp.telnezo.photon.dao.JsonDataDao;
import jp.telnezo.photon.dao.JsonDataDaoImpl;
import jp.telnezo.photon.exception.PhotonModuleException;
import jp.telnezo.photon.model.FileForm;
import jp.telnezo.photon.model.Item;
import jp.telnezo.photon.model.ItemFile;
import jp.telnezo.photon.model.ItemStockThreshold;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;
import jp.telnezo.photon.util.FileUtil;
import jp.telnezo.photon.util.ParamUtil;

import org.apache.commons.beanutils.BeanUtilsBean;
import org.apache.commons.beanutils.converters.BigDecimalConverter;
import org.apache.commons.lang3.StringUtils;
import org.seasar.doma.jdbc.tx.TransactionManager;

/**
 * 支給品情報更新処理。<BR>
 *
 */
public class ItemUpdateModule implements PhotonModule {

	/**
	 * Each value must be a map holding "type" and "val" keys; a value that is not a Map fails the
	 * cast in execute with ClassCastException.
	 */
	@ModuleParam(required = true)
	private Map<String, Object> paramJson;

	/**
	 * Expected values are "insert", "update" and "delete"; with any other value the item and
	 * threshold steps are skipped, but the file rows for the item are still deleted.
	 */
	@ModuleParam(required = true)
	private String execType;

	/**
	 * Elements may arrive as raw Maps rather than FileForm objects; execute converts those with
	 * FileForm.valueOf before use.
	 */
	@ModuleParam(required = false)
	private List<FileForm> fileForms;

	/** SQLファイル格納DIR */
	@ModuleParam(required = false)
	@DefaultParamSetting(transferType = "dto", transferVal = "common.systemsetting.exSqlFileDir.note")
	private String sqlFileDirPath;

	/** 支給品画像保存先 */
	@ModuleParam(required = false)
	@DefaultParamSetting(transferType = "dto", transferVal = "common.systemsetting.itemImagePath.note")
	private String itemImagePath;

	/** 支給品PDF保存先 */
	@ModuleParam(required = false)
	@DefaultParamSetting(transferType = "dto", transferVal = "common.systemsetting.itemPdfDir.note")
	private String itemPdfDir;


/* (非 Javadoc)
 * @see jp.telnezo.photon.module.PhotonModule#execute(jp.telnezo.photon.module.ModuleContext)
 */
@Override
	public ModuleResult execute(ModuleContext context) throws PhotonModuleException {

		ModuleResult moduleResult = new ModuleResult();

		// パラメータ取得Map
		Map<String, Object> params = new LinkedHashMap<>();

		// With no paramJson the map stays empty, so itemCd and tenantId below are null.
		if (paramJson != null) {
			Map<String, String> paramInfo = null;
			for (Map.Entry<String, Object> input : paramJson.entrySet()) {
				paramInfo = (Map<String, String>) input.getValue();
				// Each entry's "val" is resolved according to its "type" against the DTO;
				// LinkedHashMap keeps the incoming key order.
				params.put(input.getKey(), ParamUtil.getParamValueByType(paramInfo.get("type"),
																				paramInfo.get("val"), context.getDto()));
			}
		}

		// トランザクションマネージャ
		TransactionManager tm = DomaConfig.singleton().getTransactionManager();

		// データアクセサ
		JsonDataDao dao = new JsonDataDaoImpl();

		// DB更新用
		String nowDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Timestamp(System.currentTimeMillis()));
		String loginUserName = "test";

		// 品目コードを取得
		String itemCd = (String) params.get("itemCd");

		String tenantId = (String) params.get("tenantId");

		Item shohin = new Item();

		try {
		// Conversion処理(BigDecimal型のコンバータ処理)
			BeanUtilsBean beanUtils = new BeanUtilsBean();
			// A BigDecimalConverter given a null default yields null for values it cannot convert,
			// instead of throwing, so bad numeric input leaves the property null.
			beanUtils.getConvertUtils().register(new BigDecimalConverter(null), BigDecimal.class);
			// Only map keys matching a writable Item property are copied; other keys, such as
			// stockThresholdNum, are ignored here.
			beanUtils.copyProperties(shohin, params);

		// 画面上では非表示項目だが、必要な項目を別進行でセット(※デフォルト/固定値をセット)★
			shohin.setUpdateDatetime(nowDate);
			shohin.setUpdateUserName(loginUserName);
			shohin.setUpdateDiv(1);

			// Insert audit fields are filled for every execType with the same timestamp as the
			// update fields.
			shohin.setInsertDatetime(nowDate);
			shohin.setInsertUserName(loginUserName);
			shohin.setInsertDiv(1);

		} catch (Exception e) {
			throw new PhotonModuleException("支給品情報の設定に失敗しました:" + itemCd, e);
		}

		// DBデータ更新処理
		tm.required(() -> {
			if ("insert".equals(execType)) {
				dao.insertShohinData(tenantId, shohin);
			} else if ("update".equals(execType)) {
				dao.updateShohinData(tenantId, shohin);
			} else if ("delete".equals(execType)) {
				dao.deleteShohinData(tenantId, shohin.getItemCd());
			}

			// 画像の削除
			dao.deleteShohinFiles(tenantId, itemCd);
			// 画像の登録
			int insRecNo = 1;
			if ("insert".equals(execType) || "update".equals(execType)) {
				if (fileForms != null) {
					for (Object form : fileForms) {
						FileForm fileForm = form instanceof Map ? FileForm.valueOf((Map<String, Object>) form) : (FileForm) form;
						try {
							// Runs before any row is written for this form, so the file on disk is
							// moved or deleted first; the checked exception is wrapped so it can
							// leave the lambda.
							setImageInfo(fileForm);
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
						// A newly uploaded file gets a row with the form's recordNo and fileName.
						if (fileForm.getFile() != null) {
							if (fileForm.getRecordNo() != 0) {
								//新規レコードを追加
							}
							ItemFile file = new ItemFile();

							file.setItemCd(itemCd);
							file.setRecordNo(fileForm.getRecordNo());
							file.setAttachedFile(fileForm.getFileName());

							file.setUpdateUserName(loginUserName);
							file.setUpdateDatetime(nowDate);
							file.setUpdateDiv(1);
							file.setInsertUserName(loginUserName);
							file.setInsertDatetime(nowDate);
							file.setInsertDiv(1);

							dao.insertShohinFileData(tenantId, file);

							insRecNo++;
						} else if ("0".equals(fileForm.getDelFlg()) && fileForm.getFile() == null){
							if (fileForm.getRecordNo() == 0){ continue; }

							if (fileForm.getRecordNo() != insRecNo){
								//レコード更新
							}

							ItemFile file = new ItemFile();

							file.setItemCd(itemCd);
							file.setRecordNo(fileForm.getRecordNo());
							file.setAttachedFile(fileForm.getFileName());

							file.setUpdateUserName(loginUserName);
							file.setUpdateDatetime(nowDate);
							file.setUpdateDiv(1);
							file.setInsertUserName(loginUserName);
							file.setInsertDatetime(nowDate);
							file.setInsertDiv(1);

							dao.insertShohinFileData(tenantId, file);

							insRecNo++;
						} else if ("1".equals(fileForm.getDelFlg()) && fileForm.getFile() == null){
							//レコード削除
						}
					}
				}

				// 予定在庫閾値データ処理用(エンティティセット)
				ItemStockThreshold itemStockThreshold = new ItemStockThreshold();

				// Stays null when the parameter is absent or empty, e.g. "150" becomes 150 but ""
				// stores null; a non-String value fails the cast.
				BigDecimal num = null;
				if (params.get("stockThresholdNum") != null ){
					String stockThresholdNumStr = (String) params.get("stockThresholdNum");
					if (!StringUtils.isEmpty(stockThresholdNumStr)){
						num = new BigDecimal((String) params.get("stockThresholdNum"));
					}
				}

				// 品目コード
				itemStockThreshold.setItemCd(itemCd);
				// 予定在庫閾値
				itemStockThreshold.setStockThresholdNum(num);

				// 更新日時
				itemStockThreshold.setUpdateUserName(loginUserName);
				itemStockThreshold.setUpdateDatetime(nowDate);
				itemStockThreshold.setUpdateDiv(1);

				// Upsert: with no existing threshold row one is inserted with insert audit fields,
				// otherwise the existing row is updated.
				List<Map<String,Object>> threshold = dao.selectShohinThresholdData(tenantId,itemCd);
				if (threshold == null || threshold.isEmpty()) {
					// 作成日時
					itemStockThreshold.setInsertUserName(loginUserName);
					itemStockThreshold.setInsertDatetime(nowDate);
					itemStockThreshold.setInsertDiv(1);

					dao.insertShohinThresholdData(tenantId, itemStockThreshold);
				} else {
					dao.updateShohinThresholdData(tenantId, itemStockThreshold);
				}
			} else if ("delete".equals(execType)) {
				// データ処理(今のところ削除のみ)
				dao.deleteShohinThresholdData(tenantId,itemCd);
			}
			// The value returned through required is discarded.
			return 0;
		});

		// The result carries no data; failures surface only as exceptions.
		return moduleResult;
	}

	/**
	 * 支給品画像登録、削除処理。<BR>
	 *
	 * @param fileForm
	 */
	private void setImageInfo(FileForm fileForm) throws Exception {
		// A null form is ignored.
		if (fileForm != null) {
			// ファイルユーティリティ
			FileUtil fileUtil = new FileUtil();

			// Delflg = 1 なら画像削除
			if ("1".equals(fileForm.getDelFlg())) {
				// Deletion runs before the move, so a form with delFlg "1" and a new file under
				// the same name ends with the new file in place.
				fileUtil.delFile(itemImagePath, fileForm.getFileName());
			}

			// 画像登録
			if (fileForm.getFile() != null) {
				// The uploaded file is moved into itemImagePath under the form's fileName.
				fileUtil.moveFile(fileForm.getFile(), itemImagePath, fileForm.getFileName());
			}

		}
	}
	/**
	 * 指定のディレクトリを削除
	 *
	 * @param delDir : 削除するディレクトリ
	 */
	private void delDirectory(String delDir) throws Exception {
		FileUtil fileUtil = new FileUtil();
		fileUtil.delDirectory(delDir);
		try { Thread.sleep(10); } catch (InterruptedException e) {}
	}

	public Map<String, Object> getParamJson() {
		return paramJson;
	}

	public void setParamJson(Map<String, Object> paramJson) {
		this.paramJson = paramJson;
	}

	public List<FileForm> getFileForms() {
		return fileForms;
	}

	public void setFileForms(List<FileForm> fileForms) {
		this.fileForms = fileForms;
	}

	public String getSqlFileDirPath() {
		return sqlFileDirPath;
	}

	public void setSqlFileDirPath(String sqlFileDirPath) {
		this.sqlFileDirPath = sqlFileDirPath;
	}

	public String getItemImagePath() {
		return itemImagePath;
	}

	public void setItemImagePath(String itemImagePath) {
		this.itemImagePath = itemImagePath;
	}

	public String getItemPdfDir() {
		return itemPdfDir;
	}

	public void setItemPdfDir(String itemPdfDir) {
		this.itemPdfDir = itemPdfDir;
	}

	public String getExecType() {
		return execType;
	}

	public void setExecType(String execType) {
		this.execType = execType;
	}

}
