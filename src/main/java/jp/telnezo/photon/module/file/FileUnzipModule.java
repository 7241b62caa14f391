/*
 * Extracts a ZIP archive into a target folder as one module step, given the source archive, the
 * target folder and an optional subfolder through its parameters. execute builds the source path
 * from the optional directory and the file path, and checks that the archive and the target folder
 * exist. It then adds the subfolder and hands the work to ZipUtil with the charset from
 * getCharset. Each failure path writes one error row through writeErrorLog, asks the batch action
 * to mark the job as failed through setErrorStatus, and sets an error result type and code. The
 * two existence failures return at once.
 */
package jp.telnezo.photon.module.file;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.telnezo.photon.action.ActionDispatcher;
import jp.telnezo.photon.annotation.ModuleParam;
import jp.telnezo.photon.dao.DomaConfig;
import jp.telnezo.photon.dao.MetaObjectDao;
import jp.telnezo.photon.dao.MetaObjectDaoImpl;
import jp.telnezo.photon.dto.ActionDto;
import jp.telnezo.photon.exception.PhotonModuleException;
import jp.telnezo.photon.model.ErrorLog;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;
import jp.telnezo.photon.util.LogUtil;
import jp.telnezo.photon.util.ZipUtil;

import org.apache.commons.lang3.StringUtils;
import org.seasar.doma.jdbc.tx.TransactionManager;

public class FileUnzipModule implements PhotonModule {

    /** [PARAM]コピー元のディレクトリパス(コピー元にフルパスを指定する場合は未入力でもよい) */
    @ModuleParam(required = false)
    private String srcDirPath;

    /** [PARAM]コピー元のファイルパス(フルパスか相対パスで指定 この場合ディレクトリ部分は不要) */
    @ModuleParam(required = true)
    private String srcFilePath;

    /** コピー先のディレクトリパス */
    @ModuleParam(required = true)
    private String destDirPath;


    /** [PARAM]コピー先のサブディレクトリ部分(コピー先ディレクトリ以下のサブディレクトリ部分を指定) */
    @ModuleParam(required = false)
    private String destSubDirName;

    /** [PARAM]ZIPファイルの内容のcharset(デフォルトは Windows-31J) */
    @ModuleParam(required = false)
    private String charset;

    /** [PARAM]バッチジョブID */
    @ModuleParam(required = false)
    private String jobId;

    /** [PARAM]バッチログ出力用スケジュールID */
    @ModuleParam(required = false)
    private String scheduleId;


    /* (非 Javadoc)
     * @see jp.telnezo.photon.module.PhotonModule#execute(jp.telnezo.photon.module.ModuleContext)
     */
    @Override
    public ModuleResult execute(ModuleContext context) throws PhotonModuleException {
        ModuleResult result = new ModuleResult();

        ActionDto dto = context.getDto();
        // Every error row this module writes carries this key name.
        String keyName = "error_field";
        String tenantId = dto.getTenantId();

        String srcDirPath = getSrcDirPath();
        Path srcPath = null;
        // With a directory given, the file path is joined under it, so "/data" and "in/a.zip" give
        // "/data/in/a.zip"; otherwise the file path is used as it stands, and a relative path
        // resolves against the working directory.
        if ((srcDirPath != null) && !srcDirPath.isEmpty()) {
            srcPath = Paths.get(getSrcDirPath(), getSrcFilePath());
        } else {
            srcPath = Paths.get(getSrcFilePath());
        }
        // A missing archive ends the step at once with error_nosrc, and nothing is extracted.
        if (!Files.exists(srcPath)) {
            String errMes = "コピー元ファイルが存在しません：" + srcPath.toString();
            logger.info(errMes);
            writeErrorLog(keyName, errMes, dto);
            setErrorStatus(tenantId, jobId, scheduleId);
            result.setResultType("error");
            result.setResultCode("error_nosrc");
            return result;
        }


        Path destPath = Paths.get(getDestDirPath());
        // Only the base folder is checked here; the subfolder is appended afterwards and its
        // existence is not checked.
        if (!Files.exists(destPath)) {
            String errMes = "コピー先フォルダが存在しません：" + destPath.toString();
            logger.info(errMes);
            writeErrorLog(keyName, errMes, dto);
            setErrorStatus(tenantId, jobId, scheduleId);
            result.setResultType("error");
            result.setResultCode("error_nodest");
            return result;
        }
        String subDirName = getDestSubDirName();
        if (!StringUtils.isEmpty(subDirName)) {
            // For example "/out" with subfolder "batch1" gives "/out/batch1".
            destPath = Paths.get(destPath.toString(), subDirName);
        }

        // Starts as an empty list so that, if extraction throws, file_num below still reports 0.
        List<File> fileList = new ArrayList<>();
        try {
            fileList = ZipUtil.unZip(srcPath.toFile(), destPath.toFile(), getCharset());
        } catch (Exception e) {
            String errMes = "ファイルの解凍に失敗しました：" + srcPath.toString();
            logger.error(errMes, e);
            writeErrorLog(keyName, errMes, dto);
            setErrorStatus(tenantId, jobId, scheduleId);
            result.setResultType("error");
            result.setResultCode("error_io");
        }

        // file_num counts the files ZipUtil returned and dest_dir is the folder including any
        // subfolder; both are set on success and on extraction failure.
        result.getReturnData().put("file_num", fileList.size());
        result.getReturnData().put("dest_dir", destPath.toString());


        return result;
    }

    /**
     * Records one error row for this step: type code "0", row number 1, the given key and message,
     * the tenant, app and action from the DTO, the schedule ID parameter, and an empty JSON object
     * as detail. The insert runs inside the Doma transaction manager's required block, which joins
     * a running transaction or starts one.
     */
    protected void writeErrorLog(String keyName, String errMes, ActionDto dto) {
        TransactionManager tm = DomaConfig.singleton().getTransactionManager();
        List<ErrorLog> errorLogs = new ArrayList<>();
        ErrorLog log = new ErrorLog();
        log.setErrorTypeCd("0");
        log.setTenantId(dto.getTenantId());
        log.setAppId(dto.getAppId());
        log.setActionId(dto.getActionId());
        log.setScheduleId(getScheduleId());
        log.setRowNo(1);
        log.setKeyName(keyName);
        log.setMesg(errMes);
        log.setStrErrorInfo("{}");
        errorLogs.add(log);
        MetaObjectDao dao = new MetaObjectDaoImpl();
        tm.required(() -> {
            dao.insertErrorLogs(errorLogs);
        });
    }

    /**
     * Marks the batch job as ended in error by dispatching the tenant's batch action
     * /update_job_status with job status "9", each parameter wrapped in a one-element String
     * array. Any exception from the dispatch is logged and swallowed, so the caller still returns
     * its own error result.
     */
    protected void setErrorStatus(String tenantId, String jobId, String scheduleId) {
        Map<String, Object> initParameters = new HashMap<String, Object>();
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("job_id", new String[] { jobId });
        parameters.put("schedule_id", new String[] { scheduleId });
        parameters.put("job_stat", new String[] { "9" });

        ActionDispatcher dispatcher = ActionDispatcher.getInstance();
        try {
            dispatcher.dispatch(tenantId, "batch", "/update_job_status", initParameters, parameters, null, null);
        } catch (Exception e) {
            logger.error("エラー終了ステータス更新エラー", e);
        }
    }

    /**
     * コピー元のディレクトリパスを取得します。
     * @return コピー元のディレクトリパス
     */
    public String getSrcDirPath() {
        return srcDirPath;
    }

    /**
     * コピー元のディレクトリパスを設定します。
     * @param srcDirPath コピー元のディレクトリパス
     */
    public void setSrcDirPath(String srcDirPath) {
        this.srcDirPath = srcDirPath;
    }

    /**
     * コピー元のファイル名を取得します。
     * @return コピー元のファイル名
     */
    public String getSrcFilePath() {
        return srcFilePath;
    }

    /**
     * コピー元のファイル名を設定します。
     * @param srcFilePath コピー元のファイル名
     */
    public void setSrcFilePath(String srcFilePath) {
        this.srcFilePath = srcFilePath;
    }

    /**
     * コピー先のディレクトリパスを取得します。
     * @return コピー先のディレクトリパス
     */
    public String getDestDirPath() {
        return destDirPath;
    }

    /**
     * コピー先のディレクトリパスを設定します。
     * @param destDirPath コピー先のディレクトリパス
     */
    public void setDestDirPath(String destDirPath) {
        this.destDirPath = destDirPath;
    }

    /**
     * コピー先のサブディレクトリ部分を取得します。
     * @return コピー先のサブディレクトリ部分
     */
    public String getDestSubDirName() {
        return destSubDirName;
    }

    /**
     * コピー先のサブディレクトリ部分を設定します。
     * @param destSubDirName コピー先のサブディレクトリ部分
     */
    public void setDestSubDirName(String destSubDirName) {
        this.destSubDirName = destSubDirName;
    }

    /**
     * ファイル解凍後のcharsetを取得します。
     * @return 解凍後のcharset
     */
    public String getCharset() {
        // A null or empty charset is replaced by Windows-31J and stored back in the field, so
        // later calls return the same value.
        if ((charset == null) || (charset.length() == 0)) {
            charset = "Windows-31J";
        }
        return charset;
    }

    /**
     * ファイル解凍後のcharsetを設定します。
     * @param charset ファイル解凍後のcharset
     */
    public void setCharset(String charset) {
        this.charset = charset;
    }

    /**
     * スケジュールIDを取得します。
     * @return スケジュールID
     */
    public String getScheduleId() {
        return scheduleId;
    }

    /**
     * スケジュールIDを設定します。
     * @param scheduleId スケジュールID
     */
    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }

    /**
     * ジョブIDを取得します。
     * @return ジョブID
     */
    public String getJobId() {
        return jobId;
    }

    /**
     * ジョブIDを設定します。
     * @param jobId ジョブID
     */
    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    /** ロガー */
    protected final LogUtil logger = new LogUtil(FileUnzipModule.class);
}
