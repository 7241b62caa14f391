/*
 * Lists the entries of a source directory and, for each entry, runs a select built from an SQL
 * file, binding a map of parts taken from that entry's file name as the "fields" parameter. The
 * query is built once, from the search form's parameters and the context DTO, before the directory
 * is checked. createParams resolves srcFileNameParts into names keyed by regex group number, and
 * createFilePartMap uses those names to label the groups matched in each file name. The return
 * data holds only "cnt", the number of directory entries. A missing directory gives
 * error/error_nosrc, and a listing failure gives error/error_io.
 */
package jp.telnezo.photon.module.db;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import jp.telnezo.photon.annotation.ModuleParam;
import jp.telnezo.photon.dao.DomaConfig;
import jp.telnezo.photon.doma.SqlSelectQueryFactory;
import jp.telnezo.photon.exception.PhotonModuleException;
import jp.telnezo.photon.model.MapParam;
import jp.telnezo.photon.model.SearchForm;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;
import jp.telnezo.photon.util.LogUtil;
import jp.telnezo.photon.util.ParamUtil;

import org.seasar.doma.MapKeyNamingType;
import org.seasar.doma.internal.jdbc.command.MapResultListHandler;
import org.seasar.doma.jdbc.command.SelectCommand;
import org.seasar.doma.jdbc.query.SqlSelectQuery;
import org.seasar.doma.jdbc.tx.TransactionManager;

public class SqlByFileListModule implements PhotonModule {

    /**
     * Directory whose entries are listed; if it does not exist, execute returns error_nosrc
     * without listing anything.
     */
    @ModuleParam(required = true)
    private String srcDirPath;
    /**
     * Regular expression tested with matches(), so it must cover the whole file name; its capture
     * groups supply the name parts.
     */
    @ModuleParam(required = true)
    private String srcFileNamePattern;
    /**
     * Optional; keys are group numbers as strings ("1", "2", ...), and each value is a map of
     * "type" and "val" that resolves to the name the group is stored under.
     */
    @ModuleParam(required = false)
    private MapParam srcFileNameParts;
    @ModuleParam(required = true)
    private String destDirPath;

    /**
     * Its parameter map feeds the SQL file's variables when the query is built.
     */
    @ModuleParam(required = true, domainObject = true)
    private SearchForm searchForm;
    /**
     * Passed with sqlFilePath to the query factory; the getter turns null into an empty string.
     */
    @ModuleParam(required = true)
    private String sqlFileDirPath;
    @ModuleParam(required = true)
    private String sqlFilePath;

    /** ログ共通部品. */
    protected final LogUtil logger = new LogUtil(SqlByFileListModule.class);

    /**
     * Returns a result whose "cnt" is set even after an IO error, in which case it stays 0 if
     * listing failed before counting.
     */
    public ModuleResult execute(ModuleContext context) throws PhotonModuleException {
        final ModuleResult result = new ModuleResult();

        // SQLファイルからクエリを生成する
        final SqlSelectQuery selectQuery
                = SqlSelectQueryFactory.newInstance()
                        .createSelectQueryFromFile(this.getSearchForm().getParamMap(), context.getDto(),
                                this.getSqlFileDirPath(), this.getSqlFilePath());
        final TransactionManager tm = DomaConfig.singleton().getTransactionManager();


        final Path srcPath = Paths.get(this.getSrcDirPath());

        // The query is already built at this point, so a failure while building it happens even
        // when the directory is missing.
        if (!Files.exists(srcPath)) {
            logger.info("コピー元フォルダが存在しません：" + srcPath.toString());
            result.setResultType("error");
            result.setResultCode("error_nosrc");
            return result;
        }

        long count = 0;
        // Compiled once for all entries; an invalid expression throws out of execute before any
        // listing.
        final Pattern pattern = Pattern.compile(this.getSrcFileNamePattern());
        // Without srcFileNameParts the resolved map is empty, so each part map holds only
        // "_file_name_".
        final Map<String, Object> paramMap = createParams(this.getSrcFileNameParts() != null ? this.getSrcFileNameParts().getParamMap() : new HashMap<>(), context);

        // Two streams are opened because a stream can be consumed only once. Files.list is not
        // recursive, and the count includes every entry, directories too, whether or not it
        // matches the pattern. Both streams are closed by the try.
        try (Stream<Path> countList = Files.list(srcPath); Stream<Path> fileList = Files.list(srcPath)) {
            count = countList.count();
            fileList.forEach(new Consumer<Path>() {
                @Override
                public void accept(Path t) {
                    // Example: with pattern "(\d+)_(\w+)\.csv", parts "1" and "2" resolving to
                    // "id" and "kind", and file "12_abc.csv", the map is {_file_name_=12_abc.csv,
                    // id=12, kind=abc}.
                    final Map<String, String> filePartMap = createFilePartMap(t, paramMap, pattern);
                    // The same query object is reused for every entry, so the parameter is added
                    // and the query prepared again on each pass.
                    selectQuery.addParameter("fields", Map.class, filePartMap);
                    selectQuery.prepare();

                    // Each entry's select runs inside its own call to tm.required, and the
                    // returned rows stay inside this lambda.
                    tm.required(() -> {
                        SelectCommand<List<Map<String, Object>>> command
                                = new SelectCommand<>(selectQuery, new MapResultListHandler(MapKeyNamingType.NONE));
                        return command.execute();
                    });
                }
            });
        } catch (IOException e) {
            // Execution does not stop here; the code below still stores "cnt" into the error
            // result.
            logger.info("ファイル取得失敗しました");
            result.setResultType("error");
            result.setResultCode("error_io");
        }
        result.getReturnData().put("cnt", count);

        return result;
    }


    protected Map<String, String> createFilePartMap(Path path, Map<String, Object> paramMap, Pattern pattern) {
        final Map<String, String> partMap = new HashMap<>();

        // Always present, even when the name does not match the pattern.
        partMap.put("_file_name_", path.getFileName().toString());

        final Matcher m = pattern.matcher(path.getFileName().toString());

        // matches() needs the whole name to fit; on no match only "_file_name_" is returned.
        if (m.matches()) {
            String partName = null;
            for (int i = 1; i <= m.groupCount(); i++) {
                // Groups are numbered from 1. A group with no configured name, or one that
                // resolves to an empty string, is skipped.
                partName = String.valueOf(paramMap.getOrDefault(String.valueOf(i), ""));
                if (!"".equals(partName)) {
                    // A group that took no part in the match stores null.
                    partMap.put(partName, m.group(i));
                }
            }
        }

        return partMap;
    }

    /**
     * Each source value must be a Map holding "type" and "val", or the cast throws
     * ClassCastException. A missing "type" becomes the string "null" before ParamUtil resolves
     * "val" against the DTO.
     */
    protected Map<String, Object> createParams(final Map<String, Object> srcParams, final ModuleContext context) {
        final Map<String, Object> params = new HashMap<>();
        for (Map.Entry<String, Object> param : srcParams.entrySet()) {
            String type = String.valueOf(((Map) param.getValue()).get("type"));
            params.put(param.getKey(),
                    ParamUtil.getParamValueByType(type, ((Map) param.getValue()).get("val"), context.getDto()));
        }
        return params;
    }

    public SearchForm getSearchForm() {
        return searchForm;
    }

    public void setSearchForm(SearchForm searchForm) {
        this.searchForm = searchForm;
    }

    /**
     * Stores the empty string in place of null, so later calls also see "".
     */
    public String getSqlFileDirPath() {
        if (sqlFileDirPath == null) {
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

    public String getSrcDirPath() {
        return srcDirPath;
    }

    public void setSrcDirPath(String srcDirPath) {
        this.srcDirPath = srcDirPath;
    }

    public String getSrcFileNamePattern() {
        return srcFileNamePattern;
    }

    public void setSrcFileNamePattern(String srcFileNamePattern) {
        this.srcFileNamePattern = srcFileNamePattern;
    }

    public String getDestDirPath() {
        return destDirPath;
    }

    public void setDestDirPath(String destDirPath) {
        this.destDirPath = destDirPath;
    }

    public MapParam getSrcFileNameParts() {
        return srcFileNameParts;
    }

    public void setSrcFileNameParts(MapParam srcFileNameParts) {
        this.srcFileNameParts = srcFileNameParts;
    }
}
