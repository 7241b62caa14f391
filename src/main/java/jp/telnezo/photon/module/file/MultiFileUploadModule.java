/*
 * Copies every file listed in the file-info list into a destination folder under a name built from
 * a template, and reports the names that were saved. The template is resolved in stages. execute
 * first fills in the module-level values once through updateFileNameTemplate. Then, for each file,
 * it fills {{info.key}} placeholders from that file's own map, followed by {{_file_name_}} and
 * {{_ext_}} from the source file name. A failed copy is logged and the loop moves on; any failure
 * turns the whole result into error_io, while saved_file_names still lists the copies that
 * succeeded.
 */
package jp.telnezo.photon.module.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.telnezo.photon.action.FileParam;
import jp.telnezo.photon.annotation.ModuleParam;
import jp.telnezo.photon.dto.ActionDto;
import jp.telnezo.photon.exception.PhotonModuleException;
import jp.telnezo.photon.model.MapListParam;
import jp.telnezo.photon.model.MapParam;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;
import jp.telnezo.photon.util.LogUtil;
import jp.telnezo.photon.util.ParamUtil;
import jp.telnezo.photon.util.StringUtil;
import jp.telnezo.photon.util.UtilTools;

/**
 * 複数ファイルアップロード用モジュール。
 *
 */
public class MultiFileUploadModule implements PhotonModule {



    /** [PARAM]ファイル情報リスト */
    @ModuleParam(required = true)
    private MapListParam fileInfoList;


    /** [PARAM]ファイルの保存元パスを格納しているキー */
    @ModuleParam(required = true)
    private String srcFilePathKey;


    /** [PARAM]ファイル保存時のルートディレクトリ */
    @ModuleParam(required = true)
    private String destRootDir;


    /** [PARAM]ファイル保存時のサブディレクトリ(まだ存在しない場合は自動的に追加) */
    @ModuleParam(required = true)
    private String destSubDir;


    /** [PARAM]ファイル名テンプレート(アップロードするファイルをどの名前で格納するかのテンプレート) */
    @ModuleParam(required = true)
    private String fileNameTemplate;


    /** [PARAM]ファイル名テンプレートに埋め込む値(キーごとにtypeとvalを指定) */
    @ModuleParam(required = false)
    private MapParam fileNameValues;





    /* (非 Javadoc)
     * @see jp.telnezo.photon.module.PhotonModule#execute(jp.telnezo.photon.module.ModuleContext)
     */
    @Override
    public ModuleResult execute(ModuleContext context) throws PhotonModuleException {

        ModuleResult result = new ModuleResult();
        String template = getFileNameTemplate();
        Map<String, Object> fileNameValueMap = new HashMap<>();
        // Without fileNameValues the map stays empty, and updateFileNameTemplate then returns the
        // template unchanged.
        if (fileNameValues != null) {
            fileNameValueMap = getFileNameValues().getParamMap();
        }
        template = updateFileNameTemplate(template, fileNameValueMap, context.getDto());



        //  複数ファイルのアップロード処理
        List<Map<String, Object>> fileInfoList = getFileInfoList().getParamList();
        String srcFilePathString = null;
        String destFileName = null;
        Path srcFilePath = null;
        Path destFilePath = null;
        FileParam[] fileParams = null;
        List<String> destFileNameList = new ArrayList<>();
        boolean isIOError = false;
        for (Map<String, Object> fileInfo : fileInfoList) {
            // The source path is read from each file map under the configured key; an entry whose
            // path string comes out empty is skipped without counting as an error.
            srcFilePathString = StringUtil.defaultString(fileInfo.getOrDefault(getSrcFilePathKey(), ""), "");
            if ("".equals(srcFilePathString)) {
                continue;
            }
            srcFilePath = Paths.get(srcFilePathString);

            // Each file starts from the same partly resolved template, so placeholders filled for
            // one file never carry over to the next.
            destFileName = new String(template);
            destFileName = updateFileNameTemplateWithFileInfo(destFileName, fileInfo);
            // {{_file_name_}} takes the whole source file name, extension included.
            destFileName = destFileName.replace("{{_file_name_}}", srcFilePath.getFileName().toString());
            // The regex drops everything up to and including the first dot, so "report.tar.gz"
            // gives "tar.gz", "a.pdf" gives "pdf", and a name with no dot is kept whole.
            destFileName = destFileName.replace("{{_ext_}}",
                    srcFilePath.getFileName().toString().replaceAll("^[^\\.]*\\.", ""));
            // A template that resolves to an empty name skips this file silently.
            if (destFileName.equals("")) {
                continue;
            }


            String destDirectory = getDestRootDir();
            // The subfolder is added only when it is non-empty; otherwise files go straight into
            // the root folder.
            if (!UtilTools.isEmpty(getDestSubDir())) {
                destDirectory = destDirectory + File.separator + getDestSubDir();
            }
            destFilePath = Paths.get(destDirectory, destFileName);

            try {
                // Creates the target folder and any missing parents, including folders named
                // inside the resolved file name itself, such as "a" for a name "a/b.pdf".
                Files.createDirectories(destFilePath.getParent());
                // An existing file of the same name is overwritten, so two entries resolving to
                // one name leave only the last copy while both names appear in the list.
                Files.copy(srcFilePath, destFilePath, StandardCopyOption.REPLACE_EXISTING);
                destFileNameList.add(destFileName);
            } catch (IOException e) {
                logger.error("ファイルコピーに失敗しました：" + destFilePath.getFileName().toString(), e);
                isIOError = true;
            }
        }

        result.getReturnData().put("saved_file_names", destFileNameList);
        if (isIOError) {
            result.setResultType("error");
            result.setResultCode("error_io");
        }
        return result;
    }



    /**
     * ファイル名生成用テンプレートとファイル名自動生成時に取得したパラメータ値を使用してテンプレートを実際のファイル名に変換します。
     * @param fileNameTemplate ファイル名テンプレート
     * @param fileNameValueMap ファイル名変換用の値を格納したMap
     * @param dto アクションDTO
     * @return 完成したファイル名
     */
    protected String updateFileNameTemplate(String fileNameTemplate, Map<String, Object> fileNameValueMap,
            ActionDto dto) {

        // A null or empty map leaves the template as given.
        if ((fileNameValueMap == null) || (fileNameValueMap.size() == 0)) {
            return fileNameTemplate;
        }

        String updatedTemplate = fileNameTemplate;
        Map<String, Object> param = null;
        String paramValue = null;
        for (Map.Entry<String, Object> entry : fileNameValueMap.entrySet()) {
            // Each value must itself be a map with "type" and "val" entries, or this cast fails.
            // ParamUtil resolves those entries against the DTO, and String.valueOf writes a null
            // result as the text "null".
            param = (Map<String, Object>) entry.getValue();
            paramValue = String.valueOf(ParamUtil.getParamValueByType(String.valueOf(param.get("type")),
                    param.get("val"), dto));
            // For a key "code" resolving to "X1", every "{{code}}" in the template becomes "X1";
            // placeholders with no matching key stay as they are.
            updatedTemplate = updatedTemplate.replace("{{" + entry.getKey() + "}}", paramValue);
        }
        return updatedTemplate;
    }



    /**
     * ファイル名生成用テンプレートとファイル名自動生成時に取得したファイル情報を使用してテンプレートを実際のファイル名に変換します。
     * @param fileNameTemplate ファイル名テンプレート
     * @param fileInfoMap ファイル名変換用のファイル情報を格納したMap
     * @return 完成したファイル名
     */
    protected String updateFileNameTemplateWithFileInfo(String fileNameTemplate, Map<String, Object> fileInfoMap) {

        // A null or empty file map leaves the template untouched.
        if ((fileInfoMap == null) || (fileInfoMap.size() == 0)) {
            return fileNameTemplate;
        }

        String updatedTemplate = new String(fileNameTemplate);
        String value = null;
        for (Map.Entry<String, Object> entry : fileInfoMap.entrySet()) {
            value = StringUtil.defaultString(entry.getValue(), "");
            if (value != "") {
                // Only the info. prefix is matched here, so a file map {"id": "A01"} turns
                // "{{info.id}}.pdf" into "A01.pdf". The source path key is in the same map, so
                // {{info.<that key>}} receives the full source path.
                updatedTemplate = updatedTemplate.replace("{{info." + entry.getKey() + "}}", value);
            }
        }
        return updatedTemplate;
    }






    /**
     * ファイル情報リストを取得します。
     * @return ファイル情報リスト
     */
    public MapListParam getFileInfoList() {
        return fileInfoList;
    }

    /**
     * ファイル情報リストを設定します。
     * @param fileInfoList ファイル情報リスト
     */
    public void setFileInfoList(MapListParam fileInfoList) {
        this.fileInfoList = fileInfoList;
    }

    /**
     * ファイル名テンプレートを取得します。
     * @return ファイル名テンプレート
     */
    public String getFileNameTemplate() {
        return fileNameTemplate;
    }

    /**
     * ファイル名テンプレートを設定します。
     * @param fileNameTemplate ファイル名テンプレート
     */
    public void setFileNameTemplate(String fileNameTemplate) {
        this.fileNameTemplate = fileNameTemplate;
    }

    /**
     * ファイル名テンプレートに埋め込む値を取得します。
     * @return ファイル名テンプレートに埋め込む値
     */
    public MapParam getFileNameValues() {
        return fileNameValues;
    }

    /**
     * ファイル名テンプレートに埋め込む値を設定します。
     * @param fileNameValues ファイル名テンプレートに埋め込む値
     */
    public void setFileNameValues(MapParam fileNameValues) {
        this.fileNameValues = fileNameValues;
    }



    /**
     * ファイル保存元情報を格納しているキーを取得します。
     * @return ファイル保存元情報を格納しているキー
     */
    public String getSrcFilePathKey() {
        return srcFilePathKey;
    }

    /**
     * ファイル保存元情報を格納しているキーを設定します。
     * @param srcFilePathKey ファイル保存元情報を格納しているキー
     */
    public void setSrcFilePathKey(String srcFilePathKey) {
        this.srcFilePathKey = srcFilePathKey;
    }


    /**
     * ファイル保存時のルートディレクトリを取得します。
     * @return ファイル保存時のルートディレクトリ
     */
    public String getDestRootDir() {
        return destRootDir;
    }

    /**
     * ファイル保存時のルートディレクトリを設定します。
     * @param destRootDir ファイル保存時のルートディレクトリ
     */
    public void setDestRootDir(String destRootDir) {
        this.destRootDir = destRootDir;
    }



    /**
     * ファイル保存時のサブディレクトリを取得します。
     * @return ファイル保存時のサブディレクトリ
     */
    public String getDestSubDir() {
        return destSubDir;
    }


    /**
     * ファイル保存時のサブディレクトリを設定します。
     * @param destSubDir ファイル保存時のサブディレクトリ
     */
    public void setDestSubDir(String destSubDir) {
        this.destSubDir = destSubDir;
    }


    /** ロガー */
    protected final LogUtil logger = new LogUtil(MultiFileUploadModule.class);



}
