/*
 * Reads a CSV file twice with the configured encoding: once to count its lines, then again to
 * parse only its first line into column values with the configured delimiter and encloser. The
 * directory and file path are joined before both reads. The result carries line_count and
 * column_list. A read failure in either step returns result type error, code ioerror, a
 * commonNoFileRead message under error_page, a zero count and an empty list.
 */
package jp.telnezo.photon.module.csv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import jp.telnezo.photon.annotation.ModuleParam;
import jp.telnezo.photon.exception.PhotonModuleException;
import jp.telnezo.photon.message.ActionDtoMessage;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;
import jp.telnezo.photon.util.CsvUtil;
import jp.telnezo.photon.util.LogUtil;
import jp.telnezo.photon.util.StringUtil;

/**
 * CSVファイルの情報を取得するモジュール。<br>
 * エンコード、改行コード、区切り文字、囲み文字を指定したCSVファイルを読み込み、結果を返す。<br>
 * <br>
 * 
 * ファイル行数、1行目のデータを返す。
 *
 */
public class CsvFileInfoModule implements PhotonModule {

	/** CSVファイルのディレクトリパス */
	@ModuleParam(required = false)
	private String csvDirPath;
	/** CSVファイルのパス */
	@ModuleParam(required = true)
	private String csvFilePath;
	/** CSVのエンコーディング */
	@ModuleParam(required = true)
	private String encoding;
	/** CSVの改行コード */
	@ModuleParam(required = true)
	private String lineBreak;
	/** CSVの区切り文字 */
	@ModuleParam(required = true)
	private String delimiter;
	/** CSVの囲み文字 */
	@ModuleParam(required = true)
	private String encloser;

	/**
	 * 1行目はヘッダとして扱い、後は何もしない
	 */
	@Override
	public ModuleResult execute(ModuleContext context) throws PhotonModuleException {
		final ModuleResult result = new ModuleResult();

		// ディレクトリとファイルパスからフルパスを構築
		final Path filePath = Paths.get(getCsvDirPath(), getCsvFilePath());
		// The initial 1 is never returned: either the count replaces it or the method returns
		// early.
		int totalLineCount = 1;
		// Every line counts, the header included, so a header plus three data rows gives 4. The
		// long from count() is narrowed to int.
		try (Stream<String> lines = Files.lines(filePath, Charset.forName(getEncoding()))) {
			totalLineCount = (int)lines.count();
		} catch (IOException | UncheckedIOException e) {
			logger.error("ファイル行数の取得に失敗しました:" + getCsvFilePath(), e);
			result.setResultType("error");
			result.setMessages(createErrorMessage(context));
			result.setResultCode("ioerror");
			result.getReturnData().put("line_count", 0);
			result.getReturnData().put("column_list", new ArrayList<String>());
			return result;
		}
		List<String> columnList = new ArrayList<String>();
		// The file is opened a second time. An empty file gives a null first line, an empty column
		// list and a success result.
		try (BufferedReader br = Files.newBufferedReader(filePath, Charset.forName(getEncoding()))) {
			final String line = br.readLine(); // 1行目のみ取得
			if (line != null) {
				columnList = csvLineToList(line);
			}
		} catch (Exception e) {
			logger.error("ファイルの取込に失敗しました:" + getCsvFilePath(), e);
			result.setResultCode("ioerror");
			result.setResultType("error");
			result.setMessages(createErrorMessage(context));
			result.getReturnData().put("line_count", 0);
			result.getReturnData().put("column_list", new ArrayList<String>());
			return result;
		}

		result.setResultCode("success");
		result.getReturnData().put("line_count", totalLineCount);
		result.getReturnData().put("column_list", columnList);

		return result;
	}

	/**
	 * エラー時用のメッセージを作成して返す
	 * @param context
	 * @return エラーメッセージ
	 */
	protected Map<String, Object> createErrorMessage(ModuleContext context) {
		Map<String, Object> actionModule = context.getActionModule();

		// return_prefix is read from the action module settings and defaults to an empty string.
		// It is passed to the message so the error is tied to that prefix.
		String returnPrefix = StringUtil.defaultString(actionModule.getOrDefault("return_prefix", ""), "");

		Map<String, Object> messageMap = new LinkedHashMap<String, Object>();
		List<ActionDtoMessage> messageList = new ArrayList<ActionDtoMessage>();
		ActionDtoMessage message = new ActionDtoMessage();
		message.setMessageId("commonNoFileRead");
		message.setReturnPrefix(returnPrefix);
		messageList.add(message);
		messageMap.put("error_page", messageList);
		return messageMap;
	}

	/**
	 * BOMが存在すれば除去したうえで、CSV1行のテキストを List に変換して返す。
	 * @param line 1行分のテキスト
	 * @return 1行分のカラムリスト
	 */
	protected List<String> csvLineToList(String line) {
		// The BOM is stripped before parsing so it does not end up in the first column name. Only
		// the first line of a file can start with one.
		String unescaped = StringUtil.excludeUTF8Bom(line);
		return CsvUtil.csvTextToList(getDelimiter(), getEncloser(), unescaped);
	}


	public String getCsvDirPath() {
		// Null is replaced with an empty string and stored, so later calls return the same value
		// without checking again.
		if (this.csvDirPath == null) {
			this.csvDirPath = "";
		}
		return csvDirPath;
	}

	public void setCsvDirPath(String csvDirPath) {
		this.csvDirPath = csvDirPath;
	}


	public String getCsvFilePath() {
		return csvFilePath;
	}

	public void setCsvFilePath(String csvFilePath) {
		this.csvFilePath = csvFilePath;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getLineBreak() {
		return lineBreak;
	}

	public void setLineBreak(String lineBreak) {
		this.lineBreak = lineBreak;
	}

	public String getDelimiter() {
		return delimiter;
	}

	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

	public String getEncloser() {
		return encloser;
	}

	public void setEncloser(String encloser) {
		this.encloser = encloser;
	}


	/** ロガー */
	protected final LogUtil logger = new LogUtil(CsvFileInfoModule.class);
}
