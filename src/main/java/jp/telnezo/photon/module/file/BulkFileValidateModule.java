/*
 * Validates the names of the regular files in one directory against a validation set and writes
 * every failure as rows in the error log table. execute lists the directory, keeps the files whose
 * name matches the glob pattern, and passes each name to a SingleValidator. Files with errors go
 * to writeErrorLogs, which turns each message into an ErrorLog and inserts the batch in a
 * transaction. The instance counters errorCount and lineIndex are shared by both methods and
 * decide the row numbers. The file and error totals are returned in the result.
 */
package jp.telnezo.photon.module.file;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jp.telnezo.photon.annotation.ModuleParam;
import jp.telnezo.photon.dao.DomaConfig;
import jp.telnezo.photon.dao.MetaObjectDao;
import jp.telnezo.photon.dao.MetaObjectDaoImpl;
import jp.telnezo.photon.dto.ActionDto;
import jp.telnezo.photon.exception.PhotonModuleException;
import jp.telnezo.photon.message.ActionDtoMessage;
import jp.telnezo.photon.model.ErrorLog;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;
import jp.telnezo.photon.module.validation.SingleValidator;
import jp.telnezo.photon.util.LogUtil;
import jp.telnezo.photon.util.MessageUtil;

import org.apache.commons.lang3.StringUtils;
import org.seasar.doma.jdbc.tx.TransactionManager;

/**
 * ファイル形式バルク検証モジュール。指定したディレクトリのファイル名を、バリデーションセットに定義した検証項目で検証し、 エラーログテーブルにエラーを書き込むモジュール。
 * countInEachRowの指定によって、エラーログの行番号をエラーごとの連番にするか、ファイルごとの連番にするかを選択可能。
 *
 */
public class BulkFileValidateModule implements PhotonModule {

	@ModuleParam(required = false)
	private String tenantId;
	@ModuleParam(required = false)
	private String scheduleId;
	@ModuleParam(required = true)
	private String validationSetId;
	@ModuleParam(required = true)
	private String srcDirPath;
	@ModuleParam(required = true)
	private String srcFilePattern;
	// 空でない場合、エラーログの行番号にファイルごとの連番を使用
	@ModuleParam(required = false)
	private String countInEachRow;

	// 形式エラー件数
	private int errorCount = 0;
	/**
	 * Counts the files that had at least one error; it is incremented before writeErrorLogs is
	 * called, so the first such file is numbered 1.
	 */
	private int lineIndex = 0;

	@Override
	public ModuleResult execute(ModuleContext context) throws PhotonModuleException {
		ModuleResult result = new ModuleResult();
		TransactionManager tm = DomaConfig.singleton().getTransactionManager();
		SingleValidator validator = new SingleValidator(getTenantId(), getValidationSetId(), "bulk_file_validate");
		Path srcPath = Paths.get(getSrcDirPath());
		// A missing source directory ends the run at once with error_nosrc, and no file_count or
		// error_count is put in the return data.
		if (!Files.exists(srcPath)) {
			logger.info("コピー元フォルダが存在しません：" + srcPath.toString());
			result.setResultType("error");
			result.setResultCode("error_nosrc");
			return result;
		}
		
		// Stays 0 if listing the directory fails, so an error_io result still reports file_count
		// 0.
		long count = 0;
		// ファイル名パターン(glob)に合うファイルだけを検証する
		PathMatcher matcher = srcPath.getFileSystem().getPathMatcher("glob:" + getSrcFilePattern());
		try (Stream<Path> list = Files.list(srcPath)) {
			// Only the file name is matched, not the full path, so a pattern such as *.csv works
			// whatever the directory prefix; subdirectories are left out and not descended into.
			List<Path> files = list.filter(p -> Files.isRegularFile(p) && matcher.matches(p.getFileName())).collect(Collectors.toList());
			count = files.size();
			files.forEach(new Consumer<Path>() {
				@Override
				public void accept(Path t) {
					Map<String, Object> errors = validator.validate("file_name", "ファイル名", t.getFileName().toString(), context.getDto());
					if (errors.isEmpty()) {
						return;
					}
					lineIndex++;
					writeErrorLogs(tm, t.getFileName().toString(), errors, context.getDto());
				}
			});
		} catch (IOException e) {
			logger.info("ファイル取得失敗しました");
			result.setResultType("error");
			result.setResultCode("error_io");
		}
		result.getReturnData().put("file_count", count);
		result.getReturnData().put("error_count", errorCount);
		return result;
	}

	/**
	 * エラーをエラーログテーブルに書き込む
	 * 
	 * @param tm
	 * @param fileName
	 * @param errors
	 * @param dto
	 */
	@SuppressWarnings("unchecked")
	protected void writeErrorLogs(TransactionManager tm, String fileName, Map<String, Object> errors, ActionDto dto) {
		List<ErrorLog> errorLogs = new ArrayList<ErrorLog>();
		ErrorLog log = null;
		MessageUtil.buildMessage(errors, dto);
		List<ActionDtoMessage> messageList = (List<ActionDtoMessage>) errors.get("error_field");

		for (ActionDtoMessage message : messageList) {
			log = new ErrorLog();
			log.setErrorTypeCd("0");
			log.setTenantId(dto.getTenantId());
			log.setAppId(dto.getAppId());
			log.setActionId(dto.getActionId());
			log.setScheduleId(getScheduleId());
			errorCount++;
			// Chooses the row number: with countInEachRow empty it is the running error count,
			// otherwise it is the index of the failing file. Example: file A with two errors and
			// file B with one give rows 1, 2, 3 in the first mode and 1, 1, 2 in the second.
			log.setRowNo(StringUtils.isEmpty(countInEachRow) ? errorCount : lineIndex);
			log.setKeyName("error_field");
			log.setMesg(fileName + ": " + message.getMessage());
			log.setStrErrorInfo("{}");
			errorLogs.add(log);
		}

		MetaObjectDao dao = new MetaObjectDaoImpl();
		// The insert runs through TransactionManager.required, so each file's logs are written in
		// one transaction, which joins a transaction that is already open if there is one.
		tm.required(() -> {
			dao.insertErrorLogs(errorLogs);
		});
	}

	public String getScheduleId() {
		return scheduleId;
	}

	public void setScheduleId(String scheduleId) {
		this.scheduleId = scheduleId;
	}

	public String getValidationSetId() {
		return validationSetId;
	}

	public void setValidationSetId(String validationSetId) {
		this.validationSetId = validationSetId;
	}

	public String getSrcDirPath() {
		return srcDirPath;
	}

	public void setSrcDirPath(String srcDirPath) {
		this.srcDirPath = srcDirPath;
	}

	public String getSrcFilePattern() {
		return srcFilePattern;
	}

	public void setSrcFilePattern(String srcFilePattern) {
		this.srcFilePattern = srcFilePattern;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getCountInEachRow() {
		return countInEachRow;
	}

	public void setCountInEachRow(String countInEachRow) {
		this.countInEachRow = countInEachRow;
	}

	/** ロガー */
	protected final LogUtil logger = new LogUtil(BulkFileValidateModule.class);

}
