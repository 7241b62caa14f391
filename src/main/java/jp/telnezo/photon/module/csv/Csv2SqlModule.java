/*
 * Imports a delimited text file, record by record, into a database through a configured SQL
 * template, and reports progress and per-row validation errors. execute first parses the SQL file
 * into one select query. It then counts the file's physical lines to set ten progress milestones
 * and indexes the configured CSV and form field definitions. Next it reads the file, joining
 * physical lines while an enclosed field is still open, maps each record by header position,
 * converts it to form values and validates it. Rejected records become error log rows. Accepted
 * ones run the query singly or in batches, and each database call runs in its own new transaction.
 */
package jp.telnezo.photon.module.csv;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import jp.telnezo.photon.annotation.ModuleParam;
import jp.telnezo.photon.dao.DomaConfig;
import jp.telnezo.photon.dao.MetaObjectDao;
import jp.telnezo.photon.dao.MetaObjectDaoImpl;
import jp.telnezo.photon.doma.PhotonSqlUpdateQuery;
import jp.telnezo.photon.doma.PhotonUpdateCommand;
import jp.telnezo.photon.doma.SqlUpdateQueryFactory;
import jp.telnezo.photon.dto.ActionDto;
import jp.telnezo.photon.exception.PhotonModuleException;
import jp.telnezo.photon.message.ActionDtoMessage;
import jp.telnezo.photon.model.ErrorLog;
import jp.telnezo.photon.model.MapListParam;
import jp.telnezo.photon.model.MapParam;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;
import jp.telnezo.photon.module.validation.FormValidator;
import jp.telnezo.photon.util.CsvUtil;
import jp.telnezo.photon.util.JsonUtil;
import jp.telnezo.photon.util.LogUtil;
import jp.telnezo.photon.util.MessageUtil;
import jp.telnezo.photon.util.ParamUtil;
import jp.telnezo.photon.util.StringUtil;

import org.seasar.doma.MapKeyNamingType;
import org.seasar.doma.internal.jdbc.command.MapResultListHandler;
import org.seasar.doma.internal.jdbc.sql.SqlParser;
import org.seasar.doma.jdbc.SqlLogType;
import org.seasar.doma.jdbc.command.SelectCommand;
import org.seasar.doma.jdbc.query.SqlSelectQuery;
import org.seasar.doma.jdbc.tx.TransactionManager;

public class Csv2SqlModule implements PhotonModule {
    /**
     * Each entry maps a SQL parameter name to a map with "type" and "val", resolved per run by
     * ParamUtil in createSqlParams; every value must be such a map or the cast there fails.
     */
    @ModuleParam(required = true)
    private MapParam sqlParamMap;
    /**
     * Base directory for both the main SQL file and the progress SQL file; the getter turns null
     * into "" so Paths.get still works.
     */
    @ModuleParam(required = true)
    private String sqlFileDirPath;
    @ModuleParam(required = true)
    private String sqlFilePath;
    /**
     * Update statement run at each progress milestone, read once from the SQL directory before the
     * file is processed.
     */
    @ModuleParam(required = false)
    private String progressSqlFilePath;
    /**
     * Optional directory that, when non-empty, the import file path is resolved against.
     */
    @ModuleParam(required = false)
    private String csvImportDirPath;
    @ModuleParam(required = true)
    private String csvImportFilePath;
    @ModuleParam(required = true)
    private String encoding;
    /**
     * "CRLF" or "CR" select those terminators and any other value means "\n"; used only to rejoin
     * physical lines that belong to one record.
     */
    @ModuleParam(required = true)
    private String lineBreak;
    @ModuleParam(required = true)
    private String delimiter;
    /**
     * Only its first character is counted to decide whether a record continues on the next line;
     * empty or null means every physical line is a complete record.
     */
    @ModuleParam(required = false)
    private String encloser;

    /**
     * Field definitions keyed by "csv_field_cd"; the import stops before reading any record if
     * this is null or empty.
     */
    @ModuleParam(required = false)
    private MapListParam csvFieldList;
    @ModuleParam(required = false)
    private MapListParam formFieldList;
    /**
     * Validation rules applied instead of formFieldList to records whose "ex_renkei_upload_div" is
     * "1"; null is treated as an empty list.
     */
    @ModuleParam(required = false)
    private MapListParam deleteFormFieldList;
    @ModuleParam(required = false)
    private MapListParam convertSettings;

    /**
     * Bound into the main query, every progress update and every error log row so they all refer
     * to the same run.
     */
    @ModuleParam(required = false)
    private String scheduleId;

    /**
     * "1" switches to batched execution; the getter maps null or empty to "0".
     */
    @ModuleParam(required = false)
    private String isBulkUpdatable;
    /**
     * Batch size as text; when it is absent or not an integer, execute keeps the default of 20.
     */
    @ModuleParam(required = false)
    private String bulkNum;

    /**
     * String codes placed under "import_status" in the result; progress updates write IMPORTING,
     * and execute returns END_OK or END_SOFT_ERROR.
     */
    public static final class ImportStats {
        public static final String INIT = "0";
        public static final String IMPORTING = "1";
        public static final String END_OK = "2";
        public static final String END_HARD_ERROR = "9";
        public static final String END_SOFT_ERROR = "91";
    }

    protected final LogUtil logger = new LogUtil(Csv2SqlModule.class);

    /**
     * Returns "success" with END_OK only when every data record validated; any rejected record,
     * missing field list or I/O failure yields "has-error" with END_SOFT_ERROR.
     */
    @Override
    public ModuleResult execute(ModuleContext context) throws PhotonModuleException {
        ModuleResult result = new ModuleResult();

        // Built before anything else, so a missing or unreadable SQL file raises
        // PhotonModuleException before the import file is touched.
        SqlSelectQuery sfQuery = createQuery(context);
        TransactionManager tm = DomaConfig.singleton().getTransactionManager();

        String csvLine = null;
        Map<String, Object> dataMap = null;
        List<String> columnList = new ArrayList<>();
        Path filePath = null;
        // With a directory configured the file path is resolved under it; otherwise
        // csvImportFilePath is used as given.
        if(getCsvImportDirPath() != null && getCsvImportDirPath() != "") {
            filePath = Paths.get(getCsvImportDirPath(), getCsvImportFilePath());
        } else {
            filePath = Paths.get(getCsvImportFilePath());
        }
        SqlUpdateQueryFactory updateProgressFactory = SqlUpdateQueryFactory.newInstance();
        // Read once and reused for every milestone update rather than re-read per update.
        String updateProgressSql = updateProgressFactory.readSqlFile(getSqlFileDirPath(), getProgressSqlFilePath());

        int totalLineCount = 1;
        // The full pass counts physical lines, header and blank lines included, which matches how
        // lineIndex advances in the main loop.
        try(Stream<String> lines = Files.lines(filePath, Charset.forName(getEncoding()))) {
            totalLineCount = (int)lines.count();
        } catch(IOException e1) {
            logger.error("ファイルの行数読み込みに失敗しました", e1);
            result.setResultCode("has-error");
            result.getReturnData().put("import_status", ImportStats.END_SOFT_ERROR);
            return result;
        } catch(Exception e2) {
            logger.error("ファイルの行数取得に失敗しました", e2);
            result.setResultCode("has-error");
            result.getReturnData().put("import_status", ImportStats.END_SOFT_ERROR);
            return result;
        }
        int countChunk = totalLineCount / 10;
        List<Integer> countList = IntStream.range(1, 10).mapToObj(i -> new Integer(countChunk * i)).collect(Collectors.toList());

        // Both field lists are checked only after the line count, so an unreadable file is
        // reported before missing settings.
        if(getCsvFieldList() == null || getCsvFieldList().getParamList().size() == 0) {
            logger.warn("csv項目が指定されていません");
            result.setResultCode("has-error");
            result.getReturnData().put("import_status", ImportStats.END_SOFT_ERROR);
            return result;
        }
        if(getFormFieldList() == null || getFormFieldList().getParamList().size() == 0) {
            logger.warn("フォーム項目が指定されていません");
            result.setResultCode("has-error");
            result.getReturnData().put("import_status", ImportStats.END_SOFT_ERROR);
            return result;
        }

        List<Map<String, Object>> formFieldList = getFormFieldList().getParamList();
        // Collectors.toMap throws IllegalStateException on duplicate keys, so two form fields with
        // the same code, or two without one (both keyed ""), abort the run.
        Map<String, Object> formFieldMap = formFieldList.stream()
                .collect(Collectors.toMap(s -> StringUtil.defaultString(s.get("form_field_cd"), ""), s -> s));

        List<Map<String, Object>> deleteFormFieldList = null;
        if(getDeleteFormFieldList() != null) {
            deleteFormFieldList = getDeleteFormFieldList().getParamList();
        } else {
            deleteFormFieldList = new ArrayList<>();
        }

        // Takes the first non-empty "edit_table_cd" among the form fields; if none has one the
        // value ends as "", because the list is known to be non-empty.
        String editTableCd = null;
        for(Map<String, Object> formField : formFieldList) {
            editTableCd = StringUtil.defaultString(formField.getOrDefault("edit_table_cd", ""), "");
            if(editTableCd.length() > 0) {
                break;
            }
        }

        List<Map<String, Object>> csvFieldList = getCsvFieldList().getParamList();
        Map<String, Object> csvFieldMap = csvFieldList.stream()
                .collect(Collectors.toMap(s -> StringUtil.defaultString(s.get("csv_field_cd"), ""), s -> s));
        List<Map<String, Object>> convertSettings = getConvertSettings() != null ? getConvertSettings().getParamList() : new ArrayList<>();

        // Both validators are built once and reused for every record, so their messages are
        // cleared after each rejected record.
        FormValidator validator = new FormValidator(context.getDto().getTenantId(), "csv_import", formFieldList);
        FormValidator deleteValidator = new FormValidator(context.getDto().getTenantId(), "csv_import", deleteFormFieldList);
        // For example, bulkNum "50" flushes every 50 accepted records, while "abc" keeps 20.
        int bulkUpdateNum = 20;
        if(getBulkNum() != null) {
            try {
                bulkUpdateNum = Integer.parseInt(getBulkNum());
            } catch(NumberFormatException e) {}
        }
        List<Map<String, Object>> updateBuffer = new ArrayList<>();
        int errorCount = 0;

        // The file is read a second time from the start; BufferedReader.readLine drops line
        // terminators, which is why continuation lines get one re-added.
        try(BufferedReader br = Files.newBufferedReader(filePath, Charset.forName(getEncoding()))) {
            StringBuffer lineBuffer = new StringBuffer();
            List<Map<String, Object>> sqlResult = null;
            int lineIndex = 0;
            String line = null;
            // After the last physical line, csvLine is null, but the loop runs once more if a
            // record is still buffered so that an unterminated quoted record is still processed.
            while((csvLine = br.readLine()) != null || lineBuffer.length() > 0) {
                if(csvLine != null) {
                    // A byte order mark is stripped from every physical line, not only the first.
                    csvLine = csvLine.replace("\uFEFF", "");
                    lineBuffer.append(csvLine);
                }
                // A record is complete when its enclosers are balanced or the file has ended.
                if(isEndOfLine(lineBuffer.toString()) || csvLine == null) {
                    // 1行終了
                    line = lineBuffer.toString();
                    // The buffer is replaced before any continue, so the next record always starts
                    // empty.
                    lineBuffer = new StringBuffer();
                    // Whitespace-only records are skipped but still advance lineIndex to keep it
                    // aligned with physical lines.
                    if(line == null || line.trim().length() == 0) {
                        lineIndex++;
                        continue;
                    };

                    // The first non-blank record is the header; its column names drive the
                    // positional mapping of every later record.
                    if(lineIndex == 0) {
                        // CSV項目行（先頭カラム）
                        columnList = csvLineToList(line);
                        lineIndex++;
                        continue;
                    }
                    // CSVのレコードを変換して、フィールドハッシュに入れる
                    dataMap = convertLineToMap(line, columnList, csvFieldMap);

                    // CSV設定に基づき変換
                    dataMap = convertCsv2Form(dataMap, convertSettings, formFieldMap);

                    // 変換後レコードのバリデート
                    Map<String, Object> errors = null;
                    // Records flagged "1" in "ex_renkei_upload_div" after conversion are checked
                    // only against the delete field rules, without the search_form extra
                    // parameters.
                    if(StringUtil.defaultString(dataMap.getOrDefault("ex_renkei_upload_div", "")).equals("1")) {
                        errors = deleteValidator.validate(dataMap, new HashMap<>(), context.getDto(), false, true);
                    } else {
                        // Builds search_form → val → {requests: the converted record as an object
                        // map, editTableCd: the edit table code}, each as a static value, and sets
                        // it on the validator before each validation.
                        Map<String, Object> extraParamMap = new HashMap<>();
                        Map<String, Object> extraParamMapVal = new HashMap<>();
                        {
                            Map<String, Object> extraParam = new HashMap<>();
                            Map<String, Object> extraParamValue = new HashMap<>();
                            {
                                extraParamValue.put("type", "static");
                                extraParamValue.put("data_type", "object_map");
                                extraParamValue.put("val", dataMap);
                            }
                            extraParam.put("requests", extraParamValue);
                            extraParamValue = new HashMap<>();
                            {
                                extraParamValue.put("type", "static");
                                extraParamValue.put("val", editTableCd);
                            }
                            extraParam.put("editTableCd", extraParamValue);
                            extraParamMapVal.put("val", extraParam);
                        }
                        extraParamMap.put("search_form", extraParamMapVal);
                        validator.setExtraParamMap(extraParamMap);
                        errors = validator.validate(dataMap, new HashMap<>(), context.getDto(), false, true);
                    }
                    // errors maps a field key to its list of messages; a rejected record is
                    // logged, counted and never sent to the main query.
                    if(!errors.isEmpty()) {
                        // バリデートに失敗したらエラーログ書き込み
                        MessageUtil.buildMessage(errors, context.getDto());
                        writeErrorLogs(tm, lineIndex, errors, context.getDto());
                        // Both validators are cleared regardless of which one produced the errors.
                        validator.clearMessages();
                        deleteValidator.clearMessages();
                        errorCount++;
                        lineIndex++;
                        continue;
                    }

                    // In batch mode the record's own JSON is stored under "json" before buffering,
                    // and the buffer is flushed once it reaches bulkUpdateNum.
                    if(getIsBulkUpdatable().equals("1")) {
                        dataMap.put("json", JsonUtil.mapToJson(dataMap));
                        updateBuffer.add(dataMap);
                        if(updateBuffer.size() >= bulkUpdateNum) {
                            sqlResult = executeBulkUpdateQuery(tm, sfQuery, updateBuffer);
                            updateBuffer.clear();
                        }
                    } else {
                        // Single mode binds the whole record as "fields" and runs the select query
                        // once per accepted record.
                        sfQuery.addParameter("scheduleId", String.class, getScheduleId());
                        sfQuery.addParameter("fields", Map.class, dataMap);
                        sfQuery.prepare();

                        // Runs in a new transaction, so each record's statement is committed
                        // independently of the error log and progress writes.
                        sqlResult = tm.requiresNew(() -> {
                            SelectCommand<List<Map<String, Object>>> command = new SelectCommand<>(sfQuery, new MapResultListHandler(MapKeyNamingType.NONE));
                            return command.execute();
                        });
                    }
                    // Advanced only after the record has been processed, so a milestone is checked
                    // against the index of the line that follows it.
                    lineIndex++;

                    // Milestones are checked only after an accepted record; a milestone whose
                    // index falls on a header, blank, rejected or continuation line is not
                    // reported. indexOf + 1 times 10 gives 10 to 90.
                    if(countList.contains(new Integer(lineIndex))) {
                        int progress = (countList.indexOf(new Integer(lineIndex)) + 1) * 10;
                        updateProgress(updateProgressFactory, updateProgressSql, context.getDto(), progress, tm);
                    }

                } else {
                    // 1行ではない場合
                    lineBuffer.append(getLineBreakString());
                    // Each continuation physical line also advances lineIndex, so the index still
                    // counts physical lines; the appended break restores the terminator that
                    // readLine removed.
                    lineIndex++;
                }
            }
            // バルクアップデート
            if(getIsBulkUpdatable().equals("1") && updateBuffer.size() > 0) {
                // Flushes the records left over after the last full batch, for example 5 when 45
                // records pass with a batch size of 20.
                sqlResult = executeBulkUpdateQuery(tm, sfQuery, updateBuffer);
            }
        } catch(IOException e) {
            logger.error("ファイルの取込に失敗しました", e);
            result.setResultCode("has-error");
            result.getReturnData().put("import_status", ImportStats.END_SOFT_ERROR);
            return result;
        }

        // Only the count of rejected records decides the outcome; query results are not inspected.
        if(errorCount == 0) {
            result.setResultCode("success");
            result.getReturnData().put("import_status", ImportStats.END_OK);
        } else {
            result.setResultCode("has-error");
            result.getReturnData().put("import_status", ImportStats.END_SOFT_ERROR);
        }
        return result;
    }

    /**
     * バルクアップデートを実行する
     */
    protected List<Map<String, Object>> executeBulkUpdateQuery(TransactionManager tm, SqlSelectQuery sfQuery, List<Map<String, Object>> updateBuffer) {
        // Binds the schedule and the whole buffered list as "fieldList", then runs the shared
        // query once in a new transaction; the caller clears the buffer afterwards.
        sfQuery.addParameter("scheduleId", String.class, getScheduleId());
        sfQuery.addParameter("fieldList", List.class, updateBuffer);
        sfQuery.prepare();

        return tm.<List<Map<String, Object>>>requiresNew(() -> {
            SelectCommand<List<Map<String, Object>>> command = new SelectCommand<>(sfQuery, new MapResultListHandler(MapKeyNamingType.NONE));
            return command.execute();
        });
    }

    /**
     * 処理進捗を更新する
     */
    protected void updateProgress(SqlUpdateQueryFactory factory, String sql, ActionDto dto, int progress, TransactionManager tm) throws PhotonModuleException {
        // No source parameters are passed, so every value the progress SQL uses comes from the
        // explicit bindings below.
        Map<String, Object> srcParams = new HashMap<>();

        PhotonSqlUpdateQuery updateQuery = factory.createUpdateQuery(srcParams, dto, sql);
        updateQuery.addParameter("status", String.class, ImportStats.IMPORTING);
        updateQuery.addParameter("isEnd", String.class, "0");
        // Progress is bound as text, for example "30".
        updateQuery.addParameter("progress", String.class, StringUtil.defaultString(progress, ""));
        updateQuery.addParameter("tenantId", String.class, dto.getTenantId());
        updateQuery.addParameter("scheduleId", String.class, getScheduleId());
        updateQuery.prepare();

        // Runs in its own new transaction so the progress is committed independently of the
        // records.
        tm.<Integer>requiresNew(() -> {
            PhotonUpdateCommand command = new PhotonUpdateCommand(updateQuery);
            return command.execute();
        });
    }

    /**
     * Parses the SQL file once and binds every configured parameter by runtime type: null becomes
     * "", maps and lists keep their type, and anything else becomes a string; the whole map is
     * also bound as "_params".
     */
    protected SqlSelectQuery createQuery(ModuleContext context) throws PhotonModuleException {
        Map<String, Object> params = createSqlParams(getSqlParamMap().getParamMap(), context);

        SqlParser parser = createSqlParser();

        SqlSelectQuery query = new SqlSelectQuery();
        query.setConfig(DomaConfig.singleton());
        query.setCallerClassName(this.getClass().getName());
        query.setCallerMethodName("execute");
        query.setSqlLogType(SqlLogType.FORMATTED);
        query.setSqlNode(parser.parse());
        for(Entry<String, Object> entry: params.entrySet()) {
            if(entry.getValue() == null) {
                query.addParameter(entry.getKey(), String.class, "");
            } else if(entry.getValue() instanceof Map) {
                query.addParameter(entry.getKey(), Map.class, entry.getValue());
            } else if(entry.getValue() instanceof List) {
                query.addParameter(entry.getKey(), List.class, entry.getValue());
            } else {
                query.addParameter(entry.getKey(), String.class, StringUtil.defaultString(entry.getValue(), ""));
            }
        }
        query.addParameter("_params", Map.class, params);
        return query;
    }

    /**
     * A LinkedHashMap keeps the configured parameter order; each value is resolved by its declared
     * "type" against the current action DTO.
     */
    protected Map<String, Object> createSqlParams(Map<String, Object> srcParams, ModuleContext context) {
        Map<String, Object> params = new LinkedHashMap<>();
        for(Entry<String, Object> param: srcParams.entrySet()) {
            String type = StringUtil.defaultString(((Map<String, Object>)param.getValue()).get("type"), "");
            params.put(param.getKey(), ParamUtil.getParamValueByType(type, ((Map<String, Object>)param.getValue()).get("val"), context.getDto()));
        }
        return params;
    }

    /**
     * Fails with PhotonModuleException if the file is absent or unreadable; the SQL is always read
     * as UTF-8, whatever encoding the import file uses.
     */
    protected SqlParser createSqlParser() throws PhotonModuleException {
        Path path = Paths.get(getSqlFileDirPath(), getSqlFilePath());
        if(!Files.exists(path)) {
            throw new PhotonModuleException("SQLファイルが存在しません:" + path.toString(), null);
        }

        try {
            return new SqlParser(Files.readAllLines(path, Charset.forName("UTF-8"))
                    .stream().collect(Collectors.joining("\n")));
        } catch(IOException e) {
            throw new PhotonModuleException("SQLの解析に失敗しました:" + path.toString(), e);
        }
    }

    /**
     * Maps a record onto the configured CSV fields by header position. Every configured field
     * starts as "", so fields absent from the header stay "".
     */
    protected Map<String, Object> convertLineToMap(String line, List<String> headerColumnList, Map<String, Object> csvFieldMap) {
        Map<String, Object> dataMap = new LinkedHashMap<>();
        for(Entry<String, Object> entry : csvFieldMap.entrySet()) {
            dataMap.put(entry.getKey(), "");
        }

        List<String> chunks = csvLineToList(line);
        int chunksSize = chunks.size();
        int index = 0;
        Map<String, Object> csvField = null;
        // Header columns that are not configured are skipped but still advance the position; with
        // a duplicate header name the later column wins.
        for(String columnName : headerColumnList) {
            if(csvFieldMap.containsKey(columnName)) {
                csvField = (Map<String, Object>)csvFieldMap.get(columnName);
                // Short rows leave trailing fields empty: header [a,b,c], fields {a,c} and line
                // "1,2" give a="1" and c="", because index 2 is past the two values.
                if(chunksSize < (index + 1)) {
                    dataMap.put(columnName, "");
                } else {
                    dataMap.put(columnName, StringUtil.defaultString(chunks.get(index), ""));
                }
            }
            index++;
        }

        return dataMap;
    }

    /**
     * Decides whether a buffered text forms a complete record by encloser parity; an odd count
     * means an enclosed field is still open.
     */
    protected boolean isEndOfLine(String line) {
        String s = StringUtil.defaultString(line, "");
        if(s == "") {
            return true;
        }
        // Without an encloser, quoting cannot span lines, so every text counts as complete.
        if(StringUtil.defaultString(getEncloser(), "").length() == 0) {
            return true;
        }
        char encloserChar = getEncloser().charAt(0);
        int count = 0;
        for(char x : s.toCharArray()) {
            if(x == encloserChar) count++;
        }
        // With encloser '"', the text a,"b has one quote, so reading continues; a,"b""c" has four,
        // so the record ends, because doubled quotes keep the count even.
        return (count % 2) == 1 ? false : true;
    }

    /**
     * Keeps only each converted field's "value"; the result is a HashMap whose keys are those
     * CsvConverter returns, so column order is not preserved.
     */
    protected Map<String, Object> convertCsv2Form(Map<String, Object> dataMap, List<Map<String, Object>> convertSettings, Map<String, Object> formFieldMap) {
        Map<String, Map<String, Object>> convertedMapMap = CsvConverter.convertCsv2Form(dataMap, formFieldMap, convertSettings);
        Map<String, Object> newDataMap = new HashMap<>();
        Map<String, Object> convertedMap = null;
        for(Entry<String, Map<String, Object>> entry : convertedMapMap.entrySet()) {
            convertedMap = entry.getValue();
            newDataMap.put(entry.getKey(), convertedMap.get("value"));
        }
        return newDataMap;
    }

    /**
     * Strips a UTF-8 byte order mark before CsvUtil splits the text by delimiter and encloser;
     * used for both the header and data records.
     */
    protected List<String> csvLineToList(String line) {
        String unescaped = StringUtil.excludeUTF8Bom(line);
        return CsvUtil.csvTextToList(getDelimiter(), getEncloser(), unescaped);
    }

    /**
     * For example, "CR" yields "\r", while null throws NullPointerException because equals is
     * called on the value.
     */
    protected String getLineBreakString() {
        if(getLineBreak().equals("CRLF")) {
            return "\r\n";
        }
        if(getLineBreak().equals("CR")) {
            return "\r";
        }
        return "\n";
    }

    /**
     * Writes one ErrorLog row per message, taking the message text or its message id when the text
     * is null. All rows are inserted together in one new transaction.
     */
    protected void writeErrorLogs(TransactionManager tm, int lineIndex, Map<String, Object> errors, ActionDto dto) {
        List<ErrorLog> errorLogs = new ArrayList<>();

        ErrorLog log = null;
        List<ActionDtoMessage> errorList = null;
        String messageText = null;

        for(Map.Entry<String, Object> entry : errors.entrySet()) {
            // Assumes each error value is a list of ActionDtoMessage; any other value type fails
            // the cast.
            errorList = (List<ActionDtoMessage>)entry.getValue();
            for(ActionDtoMessage message : errorList) {
                if(message.getMessage() != null) {
                    messageText = message.getMessage();
                } else {
                    messageText = message.getMessageId();
                }
                log = new ErrorLog();
                log.setErrorTypeCd("0");
                log.setTenantId(dto.getTenantId());
                log.setAppId(dto.getAppId());
                log.setActionId(dto.getActionId());
                log.setScheduleId(getScheduleId());
                // lineIndex is zero-based and counts the header, so the first data line after the
                // header (index 1) is logged as row 2, its physical line number.
                log.setRowNo(lineIndex + 1);
                log.setKeyName(entry.getKey());
                log.setMesg(messageText);
                log.setStrErrorInfo("{}");
                errorLogs.add(log);
            }
        }

        MetaObjectDao dao = new MetaObjectDaoImpl();
        tm.requiresNew(() -> {
            dao.insertErrorLogs(errorLogs);
        });
    }

    /**
     * Replaces null with "" and stores it, so later calls and Paths.get always see a string.
     */
    public String getSqlFileDirPath() {
        if(sqlFileDirPath == null) {
            sqlFileDirPath = "";
        }
        return sqlFileDirPath;
    }

    public void setSqlFileDirPath(String sqlFileDirPath) {
        this.sqlFileDirPath = sqlFileDirPath;
    }

    public String getSqlFilePath() {
        return sqlFilePath;
    }

    public void setSqlFilePath(String sqlFilePath) {
        this.sqlFilePath = sqlFilePath;
    }

    public String getCsvImportDirPath() {
        if(csvImportDirPath == null) {
            csvImportDirPath = "";
        }
        return csvImportDirPath;
    }

    public void setCsvImportDirPath(String csvImportDirPath) {
        this.csvImportDirPath = csvImportDirPath;
    }

    public String getCsvImportFilePath() {
        return csvImportFilePath;
    }

    public void setCsvImportFilePath(String csvImportFilePath) {
        this.csvImportFilePath = csvImportFilePath;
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

    public MapParam getSqlParamMap() {
        return sqlParamMap;
    }

    public String getProgressSqlFilePath() {
        return progressSqlFilePath;
    }

    public void setProgressSqlFilePath(String progressSqlFilePath) {
        this.progressSqlFilePath = progressSqlFilePath;
    }

    public String getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }

    public void setSqlParamMap(MapParam sqlParamMap) {
        this.sqlParamMap = sqlParamMap;
    }

    public MapListParam getCsvFieldList() {
        return csvFieldList;
    }

    public void setCsvFieldList(MapListParam csvFieldList) {
        this.csvFieldList = csvFieldList;
    }

    public MapListParam getFormFieldList() {
        return formFieldList;
    }

    public void setFormFieldList(MapListParam formFieldList) {
        this.formFieldList = formFieldList;
    }

    public MapListParam getConvertSettings() {
        return convertSettings;
    }

    public void setConvertSettings(MapListParam convertSettings) {
        this.convertSettings = convertSettings;
    }

    public MapListParam getDeleteFormFieldList() {
        return deleteFormFieldList;
    }

    public void setDeleteFormFieldList(MapListParam deleteFormFieldList) {
        this.deleteFormFieldList = deleteFormFieldList;
    }

    public String getBulkNum() {
        return bulkNum;
    }

    public void setBulkNum(String bulkNum) {
        this.bulkNum = bulkNum;
    }

    /**
     * Normalizes null or empty to "0" and stores it, so the equals("1") checks in execute never
     * see null.
     */
    public String getIsBulkUpdatable() {
        if(isBulkUpdatable == null || isBulkUpdatable.isEmpty()) {
            isBulkUpdatable = "0";
        }
        return isBulkUpdatable;
    }

    public void setIsBulkUpdatable(String isBulkUpdatable) {
        this.isBulkUpdatable = isBulkUpdatable;
    }

}
