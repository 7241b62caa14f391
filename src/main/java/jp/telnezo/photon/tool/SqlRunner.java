/*
 * Runs one SQL file once for each JSON parameter file in a directory and writes each result set to
 * a JSON file of the same name. main passes both paths to execute, which checks they exist, lists
 * the top-level .json files and creates a result_ folder named with a 14-digit timestamp inside
 * the parameter directory. It then turns each file into a SearchForm, runs it through one
 * SqlFileSelectModule that opens its own transaction, and writes the rows through
 * getBufferedWriter. The module and its ModuleContext are created once and reused for every file.
 */
package jp.telnezo.photon.tool;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jp.telnezo.photon.dto.ActionDto;
import jp.telnezo.photon.exception.PhotonException;
import jp.telnezo.photon.model.SearchForm;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.db.SqlFileSelectModule;
import jp.telnezo.photon.util.DateUtil;
import jp.telnezo.photon.util.JsonUtil;
import jp.telnezo.photon.util.LogUtil;
import jp.telnezo.photon.util.StringUtil;

import org.junit.Assert;

public class SqlRunner {
	
	
	/**
	 * @param args program arguments
	 */
	public static void main(String[] args) throws PhotonException {

        // check args
		if (args != null && args.length >= 2) {
            // do job
            SqlRunner runner = new SqlRunner();
            // Only the first two arguments are used; extra ones are ignored, and fewer than two
            // only logs an error.
            runner.execute(args[0], args[1]);
		} else {
            // display message and exit
            logger.error("Wrong argument number. exiting.");
		}
	}
	
	/** logger */
	protected static final LogUtil logger = new LogUtil(SqlRunner.class);
	
	/**
	 * sql実行.
	 * 
	 * @param  sqlFilePathString      sqlファイルパス
	 * @param  paramFileDirPathString パラメータファイル格納ディレクトリパス
	 * @throws PhotonException  フレームワーク例外
	 */
	protected void execute(String sqlFilePathString, String paramFileDirPathString) throws PhotonException {
		
		/*
		 * args:
		 * 0：sqlファイル（FULL_PATH)
		 * 1：パラメタセットファイル格納ディレクトリ（FULL_PATH)
		 * 
		 */
		
		Path sqlFilePath = Paths.get(sqlFilePathString);
		Path paramFileDirPath = Paths.get(paramFileDirPathString);
		// JUnit's Assert throws an AssertionError, not a PhotonException, when either path is
		// missing, so the run stops before anything is listed or created.
		Assert.assertTrue("SQLファイルが存在しません", Files.exists(sqlFilePath));
		Assert.assertTrue("パラメータファイル用フォルダが存在しません", Files.exists(paramFileDirPath));

		LocalDateTime localDT = LocalDateTime.now();
		// The run's start time names the result folder, so two runs in the same second share one
		// folder and overwrite its files.
		String formattedDateTime = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").format(localDT);
		
        List<Path> paramFileList = null;
		// Files.list is not recursive and try-with-resources closes its stream; the suffix test
		// ignores case, so a.json and A.JSON both qualify.
		try (Stream<Path> paramFiles = Files.list(paramFileDirPath)) {
			paramFileList = paramFiles
					             .filter(p -> p.getFileName().toString().toLowerCase().endsWith(".json"))
					             .collect(Collectors.toList());
		} catch (IOException e) {
		    logger.error("file list reading error", e);
		    return;
		}
        if (paramFileList.isEmpty()) {
            // job does not need
            logger.info("no param files. exiting.");
            return;
        }
        
		//　結果出力ディレクトリ作成：result_YYYYMMDDHHMMSS
        Path resultExportDirPath = Paths.get(paramFileDirPath.toString(), "result_" + formattedDateTime);
        // The folder is created after the listing, so it is never among the files to run; an
        // existing folder of the same name is reused.
        if (!Files.exists(resultExportDirPath)) {
            try {
                Files.createDirectory(resultExportDirPath);
            } catch (IOException e) {
                logger.error("result folder creating error", e);
                return;
            }
        }

        
        // sql module 
        ActionDto dto = new ActionDto();
        ModuleContext context = new ModuleContext(dto);
        
        SqlFileSelectModule module = new SqlFileSelectModule();
        module.setRequireNewTransaction("1"); // アクション外で実行するため、モジュール自身でトランザクションを開始する
		try {
			
			String jsonString = null;
	        Map<String, Object> paramMap = null;
			SearchForm searchForm = null;
			ModuleResult result = null;
			List<Map<String, Object>> resultList = null;
			// Files run in the order Files.list gave them; an IOException while reading a file or
			// writing its result ends the loop, so later files get no output.
			for ( Path paramFilePath : paramFileList) {
				
			    // json to searchForm
			    jsonString = Files.readAllLines(paramFilePath, Charset.forName("UTF-8"))
			                      .stream()
			                      .collect(Collectors.joining("\n"));
				paramMap = JsonUtil.jsonToMap(jsonString);
				searchForm = SearchForm.valueOf(paramMap);
				
				// module実行
				module.setSqlFilePath(sqlFilePath.toString());
				module.setSearchForm(searchForm);
				
				// 実行時間を測る。
				long sts = Long.parseLong(DateUtil.getYYYYMMDDHHMIMS());
				// sts and ts are numbers parsed from DateUtil.getYYYYMMDDHHMIMS() strings taken
				// before and after the query, and the log shows their plain numeric difference.
				result = module.execute(context);
				long ts = Long.parseLong(DateUtil.getYYYYMMDDHHMIMS())-sts;
				logger.info("sql execute time:" + StringUtil.defaultString(ts));
				
				// 結果値リスト作成
				resultList = (List<Map<String, Object>>)result.getReturnData().get("list");
				
				// 結果値出力
				// resultList to json
				
                try (BufferedWriter bw = getBufferedWriter(Paths.get(resultExportDirPath.toString(), paramFilePath.getFileName().toString()), "UTF-8")) {
                    // Output is a JSON array with one row per line, and each row after the first
                    // is prefixed by a comma: two rows give "[", "{...}", ",{...}", "]" on four
                    // lines, and no rows give "[" and "]".
                    bw.write("[");
                    bw.newLine();
                    for (int i = 0; i < resultList.size(); i++) {
                        bw.write((i > 0 ? "," : "") + JsonUtil.mapToJson(resultList.get(i)));
                        bw.newLine();
                    }
                    bw.write("]");
                } catch (IOException e) {
                    logger.error("ファイルの出力に失敗しました:" + paramFilePath.toString(), e);
                    return;
                }

				logger.info("結果を出力しました：" + paramFilePath.toString());
			}
			
		} catch (IOException e) {
		    logger.error("io error", e);
		    return;
		}

	}
	
	/** UTF-8Nで出力できるようなStreamWriterを作るメソッド
	 * @throws IOException */
	protected BufferedWriter getBufferedWriter(Path path, String encoding) throws IOException {
	    // Neither branch writes a byte-order mark; the name test ignores case, so "UTF-8" and
	    // "utf-8" take the stream branch, where Files.newOutputStream creates the file or
	    // truncates an existing one.
	    BufferedWriter bw = null;
	    if (encoding.toLowerCase().equals("utf-8")) {
	        OutputStream fos = Files.newOutputStream(path);
            bw = new BufferedWriter(new OutputStreamWriter(fos, encoding));
	    } else {
	        bw = Files.newBufferedWriter(path, Charset.forName(encoding));
	    }
	    return bw;
	}

	
}
