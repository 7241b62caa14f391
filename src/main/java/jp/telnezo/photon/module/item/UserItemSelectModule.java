/*
 * Runs a configurable select and returns its rows as maps. It first evaluates an optional auth
 * condition against the DTO to choose between the logged-in and not-logged-in main SQL. That SQL
 * is read from a file when its type is "file", and placeholder keys are replaced with sub-SQL
 * fragments. The statement is built by SqlSelectQueryFactory with the search form's values and run
 * as a Doma SelectCommand, optionally in a new transaction. Rows are returned under "list", the
 * first row under "first", and a count under "cnt".
 */
package jp.telnezo.photon.module.item;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jp.telnezo.photon.annotation.ModuleParam;
import jp.telnezo.photon.dao.DomaConfig;
import jp.telnezo.photon.doma.SqlSelectQueryFactory;
import jp.telnezo.photon.dto.ActionDto;
import jp.telnezo.photon.exception.PhotonModuleException;
import jp.telnezo.photon.model.MapParam;
import jp.telnezo.photon.model.SearchForm;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;
import jp.telnezo.photon.util.JudgeExecutableModuleUtil;
import jp.telnezo.photon.util.LogUtil;
import jp.telnezo.photon.util.ParamUtil;
import jp.telnezo.photon.util.SQLUtil;
import jp.telnezo.photon.util.StringUtil;

import org.seasar.doma.MapKeyNamingType;
import org.seasar.doma.internal.jdbc.command.MapResultListHandler;
import org.seasar.doma.jdbc.command.SelectCommand;
import org.seasar.doma.jdbc.query.SqlSelectQuery;
import org.seasar.doma.jdbc.tx.TransactionManager;

/**
 * 物件SQLにてDB選択処理を実行するモジュール。<BR>
 *
 */
public class UserItemSelectModule implements PhotonModule {

	/**
	 * Its param map supplies the bind values given to SqlSelectQueryFactory.
	 */
	@ModuleParam(required = true, domainObject = true)
	private SearchForm searchForm;

	/**
	 * The getter turns null into "", so file names then resolve relative to the working directory,
	 * e.g. Paths.get("", "a.sql") is "a.sql".
	 */
	@ModuleParam(required = false)
	private String sqlFileDirPath;

	@ModuleParam(required = false)
	private String encoding;

	/**
	 * Joins the lines read by slurpFile, defaulting to "\n"; because readAllLines drops
	 * terminators, a trailing newline in the file is not kept.
	 */
	@ModuleParam(required = false)
	private String lineBreak;

	@ModuleParam(required = false)
	private String mainSqlTypeForLogin;

	@ModuleParam(required = false)
	private String mainSqlForLogin;

	@ModuleParam(required = false)
	private String mainSqlTypeForNoLogin;

	@ModuleParam(required = false)
	private String mainSqlForNoLogin;

	/**
	 * Each key is literal placeholder text in the main SQL; each value is a map with an optional
	 * "data_type" plus the fields ParamUtil resolves.
	 */
	@ModuleParam(required = false)
	private MapParam subSqlMap;

	@ModuleParam(required = false)
	private String authCheckCondLayout;

	@ModuleParam(required = false)
	private MapParam authCheckTargetValues;

	/**
	 * Only "1" runs the select in a new transaction; null and any other value use the caller's
	 * context.
	 */
	@ModuleParam(required = false)
	private String requireNewTransaction;

	/**
	 * Only FILE is compared against; any other type, or none, is handled as literal text.
	 */
	public static class SqlTypes {
		public final static String TEXT = "text";
		public final static String FILE = "file";
	}

	/** ログ出力 */
	protected final LogUtil logger = new LogUtil(UserItemSelectModule.class);

	/** (非 Javadoc)
	 * @see jp.telnezo.photon.module.PhotonModule#execute(jp.telnezo.photon.module.ModuleContext)
	 */
	@Override
	public ModuleResult execute(ModuleContext context) throws PhotonModuleException {

		// モジュール処理結果
		ModuleResult result = new ModuleResult();

		// SQL実行結果
		List<Map<String, Object>> resultList = new ArrayList<>();

		// メインSQL有効判定
		boolean isLoggedIn = true;

		// パラメータチェック
		// 有効なメインSQL判定
		String authCheckCondLayout = getAuthCheckCondLayout();
		// With no layout the check is skipped and isLoggedIn stays true, so the logged-in SQL is
		// used.
		if (authCheckCondLayout != null && authCheckCondLayout.length() > 0) {
			Map<String, Object> authCheckTargetValues = getAuthCheckTargetValues().getParamMap();
			isLoggedIn = JudgeExecutableModuleUtil.isExecutable(authCheckCondLayout, authCheckTargetValues, context.getDto());
		}

		// メインSQL/メインSQラベルTEXT(メインSQL)決定
		String mainSqlText = getMainSqlText(isLoggedIn);

		// SQLテキスト(メインSQL)生成
		// SQLテキスト(メインSQL)有効判定
		if (StringUtil.defaultString(mainSqlText, "").isEmpty() == false) {
			// SQLテキスト(メインSQL/サブSQLマージ後)生成
			mainSqlText = mergeSubSql(mainSqlText, getSubSqlMap().getParamMap(), context.getDto());

			// SQLクエリ生成
			SqlSelectQuery selectQuery = SqlSelectQueryFactory.newInstance().createSelectQuery(getSearchForm().getParamMap(),
																								context.getDto(), mainSqlText);
			// The query is prepared before a SelectCommand is built on it.
			selectQuery.prepare();

			if (getRequireNewTransaction().equals("1")) {
				// SQL実行
				//   トランザクション設定(requresNew)
				TransactionManager tm = DomaConfig.singleton().getTransactionManager();
				resultList = tm.requiresNew(() -> {
					SelectCommand<List<Map<String, Object>>> command =
													new SelectCommand<>(selectQuery,
																		new MapResultListHandler(MapKeyNamingType.NONE));

					List<Map<String, Object>> list = command.execute();
					SQLUtil.convertDbValues(list); // 配列は接続が開いている間に変換する
					return list;
				});
			} else {
				// SQL実行
				SelectCommand<List<Map<String, Object>>> command =
													new SelectCommand<>(selectQuery,
																		new MapResultListHandler(MapKeyNamingType.NONE));

				// Runs within whatever transaction the caller already has.
				resultList = command.execute();
			}

			// DB値変換
			SQLUtil.convertDbValues(resultList);
		}

		// モジュール処理結果 設定
		//   選択レコード一覧
		result.getReturnData().put("list", resultList);
		//   選択レコード一覧の先頭レコード
		if (resultList.size() > 0) {
			// "first" is explicitly null for an empty result so the key is always present.
			result.getReturnData().put("first", resultList.get(0));
		} else {
			result.getReturnData().put("first", null);
		}
		//   選択レコード件数
		int cnt = 0;
		// cnt comes from a "count" column in the first row if present, e.g. count 42 gives 42;
		// otherwise it stays 0.
		if (resultList != null && !resultList.isEmpty() && resultList.get(0).get("count") != null) {
			//検索有り レコード件数を取得
			cnt = Integer.parseInt(String.valueOf(resultList.get(0).get("count")));
		}

		// Logs cnt, or the list size when cnt is 0, e.g. 5 rows without a count column log 5 while
		// cnt stays 0.
		logger.info(String.format("---->[count]:[%d]", (cnt == 0 ? (resultList != null ? resultList.size() : 0) : cnt)));
		result.getReturnData().put("cnt", cnt);

		return result;
	}

	/**
	 * メインSQLを取得
	 *
	 * @param ログイン有効無効⇒有効なメインSQL決定
	 */
	protected String getMainSqlText(boolean isLoggedIn) {

		// 対象メインSQL/メインSQLタイプ
		String mainSql = null;
		String mainSqlType = null;
		// The login flag picks both the SQL and its type from the same pair of fields.
		if (isLoggedIn == true) {
			// ログイン有効時：ログイン時対象SQL/ログイン時対象TEXT(メインSQL)
			mainSql = getMainSqlForLogin();
			mainSqlType = getMainSqlTypeForLogin();
		} else {
			// ログイン無効時：未ログイン時対象SQL/未ログイン時対象TEXT(メインSQL)
			mainSql = getMainSqlForNoLogin();
			mainSqlType = getMainSqlTypeForNoLogin();
		}

		// TEXT(メインSQL)設定
		String mainSqlText = null;
		// Only a "file" type with a non-empty name reads a file; any other type uses mainSql
		// itself as the SQL text, and a failed read returns null, which skips the query.
		if (mainSqlType != null && mainSqlType.length() > 0 && mainSqlType.equals(SqlTypes.FILE) == true
			&& mainSql != null && mainSql.length() > 0) {
			// ファイルパスの場合：ファイルを読み取る
			mainSqlText = slurpFile(getSqlFileDirPath(), mainSql);
		} else {
			// ファイルパス以外の場合：SQLを設定
			mainSqlText = mainSql;
		}

		return mainSqlText;
	}

	/**
	 * SQLテキスト(メインSQL)へのSQLテキスト(サブSQL)のマージ。<BR>
	 *
	 * @param SQLテキスト(メインSQL)
	 * @param SQLテキスト(サブSQL)のマップ
	 * @return マージ後のSQLテキスト(メインSQL/サブSQL)
	 */
	protected String mergeSubSql(String mainSqlText, Map<String, Object> subSqlMap, ActionDto dto) {

		// サブSQLMAP未設定時
		if (subSqlMap == null || subSqlMap.size() == 0) {
			// SQLテキスト(メインSQL)のみ返却
			return mainSqlText;
		}

		// SQLテキスト(サブSQL)のマップを変換
		Map<String, Object> mp = null;
		String replaceValue = null;
		for (Map.Entry<String, Object> entry : subSqlMap.entrySet()) {
			mp = (Map<String, Object>)entry.getValue();
			// データタイプ別処理
			if (mp.getOrDefault("data_type", "text").equals(SqlTypes.FILE)) {
				// ファイルの場合 ファイルを読み取る
				replaceValue = slurpFile(getSqlFileDirPath(), StringUtil.defaultString(ParamUtil.getParamObjectValueByType(mp, dto), ""));
			} else {
				// 文字列の場合
				replaceValue = StringUtil.defaultString(ParamUtil.getParamObjectValueByType(mp, dto), "");
			}
			// SQLテキスト(メインSQL)へSQLテキスト(サブSQL)をマージ
			mainSqlText = mainSqlText.replace(entry.getKey(), replaceValue);
		}

		return mainSqlText;
	}

	/**
	 * SQLファイルを読み込む
	 *
	 * @param ファイルが格納されたディレクトリ(共通設定から)
	 * @param ファイル名
	 * @return ファイルの中身(文字列)
	 */
	protected String slurpFile(String dirPath, String filePath) {

		// 未設定時処理無し
		if (dirPath == null || filePath == null) {
			return null;
		}

		// パスの作成
		Path path = Paths.get(dirPath, filePath);

		// ファイルの存在チェック
		if (Files.exists(path) == false) {
			// A missing file is logged and yields null.
			logger.error("ファイルが存在しません:" + path.toString(), null);
			return null;
		}

		// ファイル読み込み文字コード取得
		String encoding = getEncoding();
		// Falls back to UTF-8 when no encoding is configured.
		if (encoding == null || encoding.isEmpty()) {
			// 未設定時はUTF-8
			encoding = "UTF-8";
		}

		// ファイル読み込み改行コードの取得
		String lineBreak = getLineBreak();
		if (lineBreak == null || lineBreak.isEmpty()) {
			// 未設定時はそのまま改行
			lineBreak = "\n";
		}

		// ファイルを指定の文字コードで読み込む
		try {
			// A decode failure in the chosen charset is an IOException, so it is logged here and
			// null is returned.
			return Files.readAllLines(path, Charset.forName(encoding)).stream()
												.collect(Collectors.joining(lineBreak));
		} catch (IOException e) {
			logger.error("ファイルの読込に失敗しました:" + path.toString(), e);
		}

		return null;
	}

	public SearchForm getSearchForm() {
		return searchForm;
	}

	public void setSearchForm(SearchForm searchForm) {
		this.searchForm = searchForm;
	}

	public String getSqlFileDirPath() {
		// Lazily defaults to "" and stores it, so later calls return the same value.
		if (sqlFileDirPath == null) {
			sqlFileDirPath = "";
		}
		return sqlFileDirPath;
	}

	public void setSqlFileDirPath(String sqlFileDirPath) {
		this.sqlFileDirPath = sqlFileDirPath;
	}

	public String getRequireNewTransaction() {
		// Defaulting to "" lets the equals("1") check in execute run without a null check.
		if (requireNewTransaction == null) {
			requireNewTransaction = "";
		}
		return requireNewTransaction;
	}

	public void setRequireNewTransaction(String requireNewTransaction) {
		this.requireNewTransaction = requireNewTransaction;
	}

	public MapParam getSubSqlMap() {
		// Lazily creates an empty MapParam so execute can call getParamMap without a null check.
		if (subSqlMap == null) {
			subSqlMap = new MapParam();
		}
		return subSqlMap;
	}

	public void setSubSqlMap(MapParam subSqlMap) {
		this.subSqlMap = subSqlMap;
	}

	public String getAuthCheckCondLayout() {
		return authCheckCondLayout;
	}

	public void setAuthCheckCondLayout(String authCheckCondLayout) {
		this.authCheckCondLayout = authCheckCondLayout;
	}

	public MapParam getAuthCheckTargetValues() {
		// Same lazy default as getSubSqlMap, used when an auth layout is set but no target values
		// are given.
		if (authCheckTargetValues == null) {
			authCheckTargetValues = new MapParam();
		}
		return authCheckTargetValues;
	}

	public void setAuthCheckTargetValues(MapParam authCheckTargetValues) {
		this.authCheckTargetValues = authCheckTargetValues;
	}

	public String getMainSqlTypeForLogin() {
		return mainSqlTypeForLogin;
	}

	public void setMainSqlTypeForLogin(String mainSqlTypeForLogin) {
		this.mainSqlTypeForLogin = mainSqlTypeForLogin;
	}

	public String getMainSqlForLogin() {
		return mainSqlForLogin;
	}

	public void setMainSqlForLogin(String mainSqlForLogin) {
		this.mainSqlForLogin = mainSqlForLogin;
	}

	public String getMainSqlTypeForNoLogin() {
		return mainSqlTypeForNoLogin;
	}

	public void setMainSqlTypeForNoLogin(String mainSqlTypeForNoLogin) {
		this.mainSqlTypeForNoLogin = mainSqlTypeForNoLogin;
	}

	public String getMainSqlForNoLogin() {
		return mainSqlForNoLogin;
	}

	public void setMainSqlForNoLogin(String mainSqlForNoLogin) {
		this.mainSqlForNoLogin = mainSqlForNoLogin;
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
}
