/*
 * Copies uploaded files into the JVM temporary directory under predictable names and returns where
 * each copy went. execute walks the fileInfoMap and resolves each entry's source path and file
 * name through ParamUtil against the DTO. It copies the source to a name that getFileName builds
 * from the process name, operator and entry key, and collects file_map entries of file name and
 * temporary path. A failed copy is logged, leaves its key out of file_map and turns the result
 * from "save" into error_io.
 */
package jp.telnezo.photon.module.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import jp.telnezo.photon.annotation.ModuleParam;
import jp.telnezo.photon.dto.ActionDto;
import jp.telnezo.photon.exception.PhotonModuleException;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;
import jp.telnezo.photon.util.LogUtil;
import jp.telnezo.photon.util.ParamUtil;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;

public class SaveFilesToTmpAreaModule implements PhotonModule {


    /** [PARAM]ファイル情報 */
    @ModuleParam(required = false)
    private Map<String, Object> fileInfoMap;


    /** [PARAM]処理名 */
    @ModuleParam(required = false)
    private String processName;


    /** [PARAM]処理者名 */
    @ModuleParam(required = false)
    private String operator;


    /** ロガー */
    protected final LogUtil logger = new LogUtil(SaveFilesToTmpAreaModule.class);


    /**
     * オーバーライド。
     */
    @Override
    public ModuleResult execute(ModuleContext context) throws PhotonModuleException {

        ModuleResult result = new ModuleResult();
        ActionDto dto = context.getDto();


        Map<String, Object> ret = new HashMap<>();
        String tmpDir = getTmpDir();
        boolean isIOError = false;
        // A null or empty fileInfoMap returns an empty file_map with result code "save".
        if (!MapUtils.isEmpty(fileInfoMap)) {
            for (Map.Entry<String, Object> entry : fileInfoMap.entrySet()) {
                String key = entry.getKey();
                // Each value must be a map holding "full_path" and "file_name" parameter
                // definitions.
                Map<String, Object> valMap = (Map<String, Object>) entry.getValue();

                String filePath = ParamUtil.getParamStrValueByType(valMap.get("full_path"), dto);
                String fileName = ParamUtil.getParamStrValueByType(valMap.get("file_name"), dto);

                String destFileName = getFileName(key);
                Path destFilePath = Paths.get(tmpDir, destFileName);

                if (!StringUtils.isEmpty(filePath) && (destFilePath != null)) {
                    try {
                        Files.copy(Paths.get(filePath), destFilePath, StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException e) {
                        logger.error("ファイルコピーに失敗しました：" + destFilePath.getFileName().toString(), e);
                        isIOError = true;
                        // Skips the file_map entry for this key, so only keys whose copy succeeded
                        // or was not attempted are returned.
                        continue;
                    }
                    logger.info("ファイルをコピーしました：" + filePath + " >>> " + destFilePath.getFileName().toString());
                }
                // An entry is added whenever a file name resolves, even if no source path resolved
                // and no copy was made; its full_path still names the temporary location.
                if (!StringUtils.isEmpty(fileName)) {
                    ret.put(key, new HashMap<String, Object>() {
                        {
                            put("file_name", fileName);
                            put("full_path", destFilePath == null ? null : destFilePath.toString());
                        }
                    });
                }
            }
        }
        result.getReturnData().put("file_map", ret);
        // The success code is set first and replaced by error_io when any copy failed.
        result.setResultCode("save");
        if (isIOError) {
            result.setResultType("error");
            result.setResultCode("error_io");
        }
        return result;
    }

    /**
     * テンポラリディレクトリを取得します。
     */
    private String getTmpDir() {
        // Removes one trailing separator, so "/tmp/" becomes "/tmp" before it is joined with the
        // file name.
        String ret = System.getProperty("java.io.tmpdir");
        if (ret.endsWith(File.separator)) {
            ret = ret.substring(0, ret.length() - File.separator.length());
        }
        return ret;
    }

    /**
     * 書き込み用ファイル名を取得します。
     */
    private String getFileName(String name) {
        // Process "imp", operator "u1" and key "csv" give "imp__u1__csv.tmp"; a null process name
        // or operator becomes empty, giving for example "____csv.tmp".
        return String.format("%s__%s__%s.tmp",
                StringUtils.defaultString(processName, ""),
                StringUtils.defaultString(operator, ""),
                name);
    }

    /**
     * ファイル情報を取得します。
     * @return ファイル情報
     */
    public Map<String, Object> getFileInfoMap() {
        return fileInfoMap;
    }

    /**
     * ファイル情報を設定します。
     * @param fileInfoMap ファイル情報
     */
    public void setFileInfoMap(Map<String, Object> fileInfoMap) {
        this.fileInfoMap = fileInfoMap;
    }


    /**
     * 処理名を取得します。
     * @return 処理名
     */
    public String getProcessName() {
        return processName;
    }

    /**
     * 処理名を設定します。
     * @param processName 処理名
     */
    public void setProcessName(String processName) {
        this.processName = processName;
    }

    /**
     * オペレータを取得します。
     * @return オペレータ
     */
    public String getOperator() {
        return operator;
    }

    /**
     * オペレータを設定します。
     * @param operator オペレータ
     */
    public void setOperator(String operator) {
        this.operator = operator;
    }

}
