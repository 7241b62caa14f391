/*
 * Exports the result of a file-based SQL select to a delimited CSV file, reading it page by page
 * with limit and offset bindings so the whole result is never held at once. execute builds the
 * queries and writes a header from the configured CSV fields. For each fetched row it drops
 * columns not in the form field list, expands jsonb columns, runs the CsvConverter mapping and
 * writes one escaped, enclosed line. Optional SQL files run after each row and after each page to
 * report progress, each in its own transaction. Configuration arrives through the ModuleParam
 * fields, and the returned result carries the absolute output path.
 */
package jp.telnezo.photon.module.csv;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import jp.telnezo.photon.annotation.ModuleParam;
import jp.telnezo.photon.dao.DomaConfig;
import jp.telnezo.photon.doma.PhotonSqlUpdateQuery;
import jp.telnezo.photon.doma.PhotonUpdateCommand;
import jp.telnezo.photon.doma.SqlSelectQueryFactory;
import jp.telnezo.photon.doma.SqlUpdateQueryFactory;
import jp.telnezo.photon.dto.ActionDto;
import jp.telnezo.photon.exception.PhotonModuleException;
import jp.telnezo.photon.model.MapListParam;
import jp.telnezo.photon.model.SearchForm;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;
import jp.telnezo.photon.util.EscapeChars;
import jp.telnezo.photon.util.JsonUtil;
import jp.telnezo.photon.util.LogUtil;
import jp.telnezo.photon.util.StringUtil;

import org.apache.commons.lang3.StringUtils;
import org.postgresql.util.PGobject;
import org.seasar.doma.MapKeyNamingType;
import org.seasar.doma.internal.jdbc.command.MapResultListHandler;
import org.seasar.doma.jdbc.command.SelectCommand;
import org.seasar.doma.jdbc.query.SqlSelectQuery;
import org.seasar.doma.jdbc.tx.TransactionManager;

public class Sql2CsvModule implements PhotonModule {
    
    /**
     * Its param map supplies the bind values of the main select query.
     */
    @ModuleParam(required = true, domainObject = true)
    private SearchForm searchForm = null;
    
    @ModuleParam(required = true)
    private String sqlFileDirPath;
    
    @ModuleParam(required = true)
    private String sqlFilePath;
    
    @ModuleParam(required = false)
    private String afterRowSqlFilePath;
    
    @ModuleParam(required = false)
    private String progressSqlFilePath;
    
    @ModuleParam(required = false)
    private String csvOutputDirPath;
    
    @ModuleParam(required = false)
    private String defaultCsvOutputDirPath;
    
    @ModuleParam(required = true)
    private String csvOutputFilePath;
    
    @ModuleParam(required = true)
    private String encoding;
    
    @ModuleParam(required = true)
    private String lineBreak;
    
    @ModuleParam(required = true)
    private String delimiter;
    
    @ModuleParam(required = false)
    private String encloser;
    
    /**
     * Page size: each loop iteration binds it as the limit parameter and then advances the offset
     * by it.
     */
    @ModuleParam(required = true)
    private int queryLimit;
    
    /**
     * Expected total row count, used only as the denominator of the progress percentage; zero or
     * less keeps progress at 0.
     */
    @ModuleParam(required = true)
    private int totalCount;
    
    @ModuleParam(required = false)
    private String scheduleId;
    
    /**
     * Ordered list of maps whose csv_field_cd values are both the header row and the column order
     * of every data line.
     */
    @ModuleParam(required = false)
    private MapListParam csvFieldList = null;
    
    /**
     * Maps whose form_field_cd values name the query columns kept before conversion; other columns
     * are dropped.
     */
    @ModuleParam(required = false)
    private MapListParam formFieldList = null;
    
    @ModuleParam(required = false)
    private MapListParam convertSettings = null;
    
    /**
     * When 1, only the header is written and the select is never executed.
     */
    @ModuleParam(required = false)
    private int formatOnly = 0;
    
    public static final class DataTypes {
        public static final String TEXT = "text";
        public static final String NUMBER = "number";
    }
    
    public static final String EXRENKEI_DIV = "ex_renkei_upload_div";
    
    protected final LogUtil logger = new LogUtil(Sql2CsvModule.class);
    
    @Override
    public ModuleResult execute(final ModuleContext context) throws PhotonModuleException {
        ModuleResult result = new ModuleResult();
        
        SqlSelectQueryFactory selectFactory = SqlSelectQueryFactory.newInstance();
        // The main query gets its bind values from the search form; limit and offset are added per
        // page inside the loop below.
        SqlSelectQuery selectQuery = selectFactory.createSelectQueryFromFile(
                this.getSearchForm().getParamMap(), context.getDto(), this.getSqlFileDirPath(), this.getSqlFilePath());
        
        TransactionManager tm = DomaConfig.singleton().getTransactionManager();
        
        String outputFilePath = this.getCsvOutputFilePath();
        
        SqlUpdateQueryFactory updateQueryFactory = SqlUpdateQueryFactory.newInstance();
        
        String updateProgressSql = "";
        // The progress SQL is read as raw text once here and turned into a fresh update query on
        // every page in updateProgress.
        if (!StringUtils.isEmpty(this.getProgressSqlFilePath())) {
            updateProgressSql = updateQueryFactory.readSqlFile(this.getSqlFileDirPath(), this.getProgressSqlFilePath());
        }
        
        SqlSelectQuery afterRowQuery = null;
        if (!StringUtils.isEmpty(this.getAfterRowSqlFilePath())) {
            // The after-row query starts with no search parameters; updateAfterRow binds the raw
            // row, the converted row, tenant and schedule ids before each run.
            afterRowQuery = selectFactory.createSelectQueryFromFile(
                    new HashMap<>(), context.getDto(), this.getSqlFileDirPath(), this.getAfterRowSqlFilePath());
        }
        
        // Without CSV fields there is nothing to write, so the path is returned without opening or
        // creating the file; the form-field check below does the same.
        if (this.getCsvFieldList() == null || this.getCsvFieldList().getParamList().size() == 0) {
            logger.warn("csv項目が指定されていません");
            result.getReturnData().put("filepath", Paths.get(this.getCsvOutputDirPath(), outputFilePath).toAbsolutePath().toString());
            
            return result;
        }
        
        if (this.getFormFieldList() == null || this.getFormFieldList().getParamList().size() == 0) {
            logger.warn("フォーム項目が指定されていません");
            result.getReturnData().put("filepath", Paths.get(this.getCsvOutputDirPath(), outputFilePath).toAbsolutePath().toString());
            
            return result;
        }
        List<Map<String, Object>> formFieldList = this.getFormFieldList().getParamList();
        // Keyed by form_field_cd, with a missing code as the empty string; two entries with the
        // same code make Collectors.toMap throw IllegalStateException, and the same holds for the
        // csv_field_cd map below.
        Map<String, Object> formFieldMap = formFieldList.stream().collect(Collectors.toMap(s -> StringUtil.defaultString(s.get("form_field_cd"), ""), s -> s));
        
        List<Map<String, Object>> csvFieldList = this.getCsvFieldList().getParamList();
        Map<String, Object> csvFieldMap = csvFieldList.stream().collect(Collectors.toMap(s -> StringUtil.defaultString(s.get("csv_field_cd"), ""), s -> s));
        
        // A missing convert setting becomes an empty list so the converter always receives a
        // non-null list.
        List<Map<String, Object>> convertSettings = this.getConvertSettings() != null ? this.getConvertSettings().getParamList() : new ArrayList<>();
        
        // try-with-resources closes the writer on every exit, including the formatOnly return, so
        // the header is flushed to the file before the path is returned.
        try (BufferedWriter bw = this.getBufferedWriter(Paths.get(this.getCsvOutputDirPath(), outputFilePath), this.getEncoding());) {
            
            //ヘッダー書き込み（CSV項目を出力）
            bw.write(
                    csvFieldList.stream()
                            .map(s -> this.csvEscapeString(StringUtil.defaultString(s.get("csv_field_cd"))))
                            .map(s -> this.encloseString(StringUtil.defaultString(s, "")))
                            .collect(Collectors.joining(this.getDelimiter())));
            bw.write(this.getLineBreakString());
            
            //フォーマットのみの場合はヘッダーだけ出力して終了
            if (this.getFormatOnly() == 1) {
                result.getReturnData().put("filepath", Paths.get(this.getCsvOutputDirPath(), outputFilePath).toAbsolutePath().toString());
                return result;
            }
            
            //今回の取得件数
            int cnt = -1;
            
            int limit = this.getQueryLimit();
            int offset = 0;
            
            String newLine = null;
            
            // Paging ends only when a page comes back empty: with limit 100 and 250 rows, offsets
            // 0, 100 and 200 return 100, 100 and 50 rows, offset 300 returns none, cnt becomes 0
            // and the next iteration breaks. cnt starts at -1 so the first page is always fetched.
            while(true) {
                if (cnt == 0) {
                    //追加取得なし
                    break;
                }
                
                selectQuery.addParameter("limit", Integer.class, limit);
                selectQuery.addParameter("offset", Integer.class, offset);
                
                // Prepare is repeated per page because the limit and offset bindings change each
                // time.
                selectQuery.prepare();
                
                // tm.required runs the fetch in the current transaction or, if none is active, in
                // a new one; each row map is keyed by the raw column names because of
                // MapKeyNamingType.NONE.
                List<Map<String,Object>> resultList = tm.required(() -> {
                    SelectCommand<List<Map<String, Object>>> command = new SelectCommand<>(selectQuery, new MapResultListHandler(MapKeyNamingType.NONE));
                    return command.execute();
                });
                
                if (resultList != null && !resultList.isEmpty()) {
                    Map<String, Object> convertedLine = null;
                    for (Map<String, Object> line : resultList) {
                        // The converted line is kept so updateAfterRow can receive both the raw
                        // row and its converted form.
                        convertedLine = convertLine(line, formFieldMap, csvFieldMap, convertSettings);
                        //CSVの一行を作って
                        newLine = createNewLine(csvFieldList, convertedLine);
                        newLine = EscapeChars.forCSV(newLine);
                        //書き込む
                        bw.write(newLine);
                        bw.write(this.getLineBreakString());
                        
                        // Runs once per written row, after the line has gone to the writer; its
                        // result list is not used here.
                        updateAfterRow(afterRowQuery, context.getDto(), line, convertedLine, tm);
                    }
                    
                    cnt = resultList.size();
                } else {
                    cnt = 0;
                }
                
                // Progress is reported after every page, including the final empty one, using the
                // offset of the page just read.
                if (!StringUtils.isEmpty(updateProgressSql)) {
                    this.updateProgress(updateQueryFactory, updateProgressSql, context.getDto(), outputFilePath, offset, tm);
                }
                
                offset += limit;
            }
        } catch (IOException e) {
            // Open and write failures are wrapped with the relative output path; lines already
            // written and after-row statements already run in their own transactions are not
            // undone.
            throw new PhotonModuleException("ファイルの出力に失敗しました:" + outputFilePath, e);
        }
        
        
        result.getReturnData().put("filepath", Paths.get(this.getCsvOutputDirPath(), outputFilePath).toAbsolutePath().toString());
        return result;
    }
    
    protected BufferedWriter getBufferedWriter(Path path, String encoding) throws IOException {
        BufferedWriter bw = null;
        
        // Only an encoding spelled utf-8 in any letter case gets the three-byte prefix; other
        // names, including other spellings of UTF-8, go to the else branch, where Charset.forName
        // throws for an unknown name.
        if (encoding.toLowerCase().equals("utf-8")) {
            // Like Files.newBufferedWriter below, this creates the file or truncates an existing
            // one.
            OutputStream fos = Files.newOutputStream(path);
            //BOM付与
            fos.write(0xef);
            fos.write(0xbb);
            fos.write(0xbf);
            bw = new BufferedWriter(new OutputStreamWriter(fos, encoding));
        } else {
            bw = Files.newBufferedWriter(path, Charset.forName(encoding));
        }
        return bw;
    }
    
    protected String createNewLine(List<Map<String, Object>> csvFieldList, Map<String, Object> convertedLine) {
        List<String> newLine = new ArrayList<>();
        String value = null;
        
        for (Map<String, Object> csvField : csvFieldList) { // ヘッダをもとに一行成形
            // A CSV field with no matching key in the converted row yields an empty cell, so each
            // line has one cell per header field, in header order.
            value = StringUtil.defaultString(convertedLine.getOrDefault(csvField.get("csv_field_cd"), ""));
            newLine.add(this.encloseString(this.csvEscapeString(value)));
        }
        
        return newLine.stream().collect(Collectors.joining(this.getDelimiter()));
    }
    
    protected void updateProgress(SqlUpdateQueryFactory factory, String sql, ActionDto dto, String filePath, int offset, TransactionManager tm) throws PhotonModuleException {
        double progress = 0;
        // Offset is the start of the page just read, e.g. offset 100 with totalCount 250 gives
        // 40.0, sent as "40" after truncation to int; the first page and a non-positive total both
        // report 0.
        if (offset > 0 && this.getTotalCount() > 0) {
            progress = (offset / (double) this.getTotalCount()) * 100;
        }
        
        Map<String, Object> srcParams = new HashMap<>();
        PhotonSqlUpdateQuery updateQuery = factory.createUpdateQuery(srcParams, dto, sql);
        updateQuery.addParameter("filePath", String.class, filePath);
        // Status and end flag are fixed at "1" and "0" on every call; all values are bound as
        // strings.
        updateQuery.addParameter("status", String.class, "1");
        updateQuery.addParameter("isEnd", String.class, "0");
        updateQuery.addParameter("progress", String.class, String.valueOf((int) progress));
        updateQuery.addParameter("tenantId", String.class, dto.getTenantId());
        updateQuery.addParameter("scheduleId", String.class, this.getScheduleId());
        updateQuery.prepare();
        
        // requiresNew runs each progress update in its own new transaction, independent of the one
        // used for fetching, so it completes before the export goes on.
        tm.requiresNew(() -> {
            PhotonUpdateCommand command = new PhotonUpdateCommand(updateQuery);
            return command.execute();
        });
    }
    
    protected List<Map<String, Object>> updateAfterRow(SqlSelectQuery selectQuery, ActionDto dto, 
            Map<String, Object> line, Map<String, Object> convertedLine, TransactionManager tm) throws PhotonModuleException {
        // With no after-row SQL configured nothing runs and an empty list is returned.
        if (selectQuery == null) {
            return new ArrayList<>();
        }
        
        // The same query object is re-bound and re-prepared for every row.
        selectQuery.addParameter("line", Map.class, line);
        selectQuery.addParameter("convertedLine", Map.class, convertedLine);
        selectQuery.addParameter("tenantId", String.class, dto.getTenantId());
        selectQuery.addParameter("scheduleId", String.class, this.getScheduleId());
        selectQuery.prepare();
        
        // Each row's after-row statement runs and completes in its own new transaction.
        return tm.requiresNew(() -> {
            SelectCommand<List<Map<String, Object>>> command
                    = new SelectCommand<>(selectQuery, new MapResultListHandler(MapKeyNamingType.NONE));
            return command.execute();
        });
    }
    
    protected Map<String, Object> convertLine(Map<String, Object> dataMap, 
            Map<String, Object> formFieldMap, Map<String, Object> csvFieldMap, List<Map<String, Object>> convertSettings) {
        
        //formにないkeyを除去
        Map<String, Object> filteredDataMap = this.convertJsonValToCol(dataMap).entrySet().stream()
                .filter(p -> formFieldMap.containsKey(p.getKey()))
                .collect(Collectors.toMap(s -> s.getKey(), s -> StringUtil.defaultString(s.getValue(), "")));
        
        //コンバート
        Map<String, Map<String, Object>> convertedMapMap = CsvConverter.convertForm2Csv(filteredDataMap, csvFieldMap, convertSettings);
        
        //結果マップ
        Map<String, Object> newDataMap = new LinkedHashMap<>();
        Map<String, Object> convertedMap = null;
        // The converter returns one map per key; only its value entry is kept, in the converter's
        // iteration order.
        for (Map.Entry<String, Map<String, Object>> entry : convertedMapMap.entrySet()) {
            convertedMap = entry.getValue();
            newDataMap.put(entry.getKey(), convertedMap.get("value"));
        }
        
        return newDataMap;
    }
    
    protected Map<String, Object> convertJsonValToCol(Map<String, Object> dataMap) {
        Map<String, Object> newMap = new LinkedHashMap<>();
        
        for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
            // Null column values are dropped entirely, so any CSV field fed by them ends up as an
            // empty cell.
            if (entry.getValue() != null) {
                // Only an exact PGobject whose type is jsonb in any case is expanded; columns are
                // handled in order, so a key from a later column or jsonb object overwrites an
                // earlier one with the same name.
                if (PGobject.class.equals(entry.getValue().getClass()) 
                        && "jsonb".equals(((PGobject) entry.getValue()).getType().toLowerCase())) {
                    //jsonbに含まれる項目を個別カラムに展開する
                    PGobject pgVal = (PGobject) entry.getValue();
                    newMap.putAll(JsonUtil.jsonToMap(pgVal.getValue()));
                    // The jsonb column itself is never added; this removes only a key from the
                    // JSON that shares the column's name.
                    newMap.remove(entry.getKey());
                } else {
                    newMap.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return newMap;
    }
    
    protected String getFormattedFilePath(String filePattern, LocalDateTime now) {
        // Only the first <pattern> group is used: its inner text is a DateTimeFormatter pattern
        // applied to now, and replaceAll puts the formatted text in place of the bracketed text; a
        // name without brackets is returned unchanged, and an invalid pattern makes ofPattern
        // throw IllegalArgumentException.
        Pattern p = Pattern.compile("(<([^>]+)>)");
        Matcher m = p.matcher(filePattern);
        if (m.find()) {
            String outerMatch = m.group(1);
            String innerMatch = m.group(2);
            String formattedInnerMatch = now.format(DateTimeFormatter.ofPattern(innerMatch));
            
            return filePattern.replaceAll(outerMatch, formattedInnerMatch);
        } 
        return filePattern;
    }
    
    protected String getLineBreakString() {
        // Only the exact values CRLF and CR are recognized; any other value, such as LF or
        // lowercase crlf, gives a line feed.
        if (this.getLineBreak().equals("CRLF")) {
            return "\r\n";
        } else if (this.getLineBreak().equals("CR")) {
            return "\r";
        } else {
            return "\n";
        }
    }
    
    protected String csvEscapeString(String str) {
        String s = StringUtil.defaultString(str, "");
        // An unset encloser makes getEncloser return the literal empty string, and the value
        // passes through; otherwise each encloser is doubled, e.g. with a double quote a"b becomes
        // a""b.
        if (this.getEncloser() == "") {
            return s;
        } else {
            return s.replaceAll(this.getEncloser(), this.getEncloser() + this.getEncloser());
        }
    }
    
    protected String encloseString(String str) {
        // With an empty encloser the value is returned bare; with a double quote, a""b becomes
        // "a""b".
        return String.format("%s%s%s", this.getEncloser(), str, this.getEncloser());
    }
    
    public SearchForm getSearchForm() {
        return searchForm;
    }
    
    public void setSearchForm(SearchForm searchForm) {
        this.searchForm = searchForm;
    }
    
    public String getSqlFileDirPath() {
        // A null directory is replaced by the empty string and stored, so later calls see the same
        // value.
        if (sqlFileDirPath == null) { sqlFileDirPath = ""; }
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
    
    public String getCsvOutputFilePath() {
        return csvOutputFilePath;
    }
    
    public void setCsvOutputFilePath(String csvOutputFilePath) {
        this.csvOutputFilePath = csvOutputFilePath;
    }
    
    public String getEncoding() {
        return encoding;
    }
    
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }
    
    public int getQueryLimit() {
        return queryLimit;
    }
    
    public void setQueryLimit(int queryLimit) {
        this.queryLimit = queryLimit;
    }
    
    public String getCsvOutputDirPath() {
        // An unset or empty directory falls back to the default directory, which is itself an
        // optional parameter.
        if (csvOutputDirPath == null || csvOutputDirPath.length() == 0) {
            return this.defaultCsvOutputDirPath;
        }
        return csvOutputDirPath;
    }
    
    public void setCsvOutputDirPath(String csvOutputDirPath) {
        this.csvOutputDirPath = csvOutputDirPath;
    }
    
    public String getDefaultCsvOutputDirPath() {
        return defaultCsvOutputDirPath;
    }
    
    public void setDefaultCsvOutputDirPath(String defaultCsvOutputDirPath) {
        this.defaultCsvOutputDirPath = defaultCsvOutputDirPath;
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
        // A null encloser reads as the empty string, which turns off both escaping and enclosing.
        if (encloser == null) return "";
        return encloser;
    }
    
    public void setEncloser(String encloser) {
        this.encloser = encloser;
    }
    
    public int getTotalCount() {
        return totalCount;
    }
    
    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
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

    public MapListParam getConvertSettings() {
        return convertSettings;
    }

    public void setConvertSettings(MapListParam convertSettings) {
        this.convertSettings = convertSettings;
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

    public String getAfterRowSqlFilePath() {
        return afterRowSqlFilePath;
    }

    public void setAfterRowSqlFilePath(String afterRowSqlFilePath) {
        this.afterRowSqlFilePath = afterRowSqlFilePath;
    }

    public int getFormatOnly() {
        return formatOnly;
    }

    public void setFormatOnly(int formatOnly) {
        this.formatOnly = formatOnly;
    }
}
