/*
 * Copies one file into a destination directory. execute builds the target path from the
 * setter-injected parameters, creates any missing parent directories, and copies with overwrite.
 * It then logs the copy and returns the absolute target path under dest_file_path. Any IOException
 * from creating directories or copying is wrapped in a PhotonModuleException that names both
 * paths.
 */
package jp.telnezo.photon.module.file;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import jp.telnezo.photon.annotation.ModuleParam;
import jp.telnezo.photon.exception.PhotonModuleException;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;
import jp.telnezo.photon.util.LogUtil;

/**
 * ファイルをコピーするモジュール
 * <p>src_file_path のファイルを dest_dir_path 配下の dest_file_path（省略時は元のファイル名）へコピーする。</p>
 */
public class FileCopyModule implements PhotonModule {

    /** コピー元ファイルパス */
    @ModuleParam(required = true)
    private String srcFilePath;

    /** コピー先ディレクトリパス（なければ作成） */
    @ModuleParam(required = true)
    private String destDirPath;

    /** コピー先ファイルパス（コピー先ディレクトリからの相対） */
    @ModuleParam(required = false)
    private String destFilePath;

    /** ロガー */
    protected final LogUtil logger = new LogUtil(FileCopyModule.class);

    @Override
    public ModuleResult execute(ModuleContext context) throws PhotonModuleException {
        ModuleResult result = new ModuleResult();
        Path src = Paths.get(srcFilePath);
        // A null or empty destFilePath reuses the source file name. For example, src "/in/a.csv"
        // with destDirPath "/out" gives "/out/a.csv", and destFilePath "sub/b.csv" gives
        // "/out/sub/b.csv". An absolute destFilePath replaces destDirPath, because Path.resolve
        // returns it unchanged.
        Path dest = Paths.get(destDirPath).resolve(destFilePath == null || destFilePath.isEmpty() ? src.getFileName().toString() : destFilePath);
        try {
            // This creates intermediate directories such as "/out/sub", so the copy does not fail
            // on a missing folder. Directories that already exist are accepted.
            Files.createDirectories(dest.getParent());
            // An existing target file is overwritten instead of raising
            // FileAlreadyExistsException.
            Files.copy(src, dest, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new PhotonModuleException("ファイルのコピーに失敗しました:" + src + " -> " + dest, e);
        }
        logger.info("ファイルをコピーしました:" + src + " -> " + dest);
        // The path is made absolute, so callers get a full path even when destDirPath was
        // relative.
        result.getReturnData().put("dest_file_path", dest.toAbsolutePath().toString());
        return result;
    }

    public void setSrcFilePath(String srcFilePath) {
        this.srcFilePath = srcFilePath;
    }

    public void setDestDirPath(String destDirPath) {
        this.destDirPath = destDirPath;
    }

    public void setDestFilePath(String destFilePath) {
        this.destFilePath = destFilePath;
    }
}
