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
import jp.telnezo.photon.util.CheckUtil;

/**
 * ファイルをコピーするモジュール。
 * コピー元ファイルを、コピー先ディレクトリ配下のコピー先パス(ディレクトリ未指定ならコピー先パスそのもの)へコピーする。
 * 途中のディレクトリは作成し、同名ファイルは上書きする。
 */
public class FileCopyModule implements PhotonModule {

	/** コピー元ファイルパス */
	@ModuleParam(required = true)
	private String srcFilePath;

	/** コピー先ディレクトリパス */
	@ModuleParam(required = false)
	private String destDirPath;

	/** コピー先ファイルパス(コピー先ディレクトリからの相対パス) */
	@ModuleParam(required = true)
	private String destFilePath;

	@Override
	public ModuleResult execute(ModuleContext context) throws PhotonModuleException {
		Path dest = CheckUtil.isEmpty(destDirPath) ? Paths.get(destFilePath) : Paths.get(destDirPath, destFilePath);
		try {
			if (dest.getParent() != null) {
				Files.createDirectories(dest.getParent());
			}
			Files.copy(Paths.get(srcFilePath), dest, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new PhotonModuleException("ファイルのコピーに失敗しました:" + srcFilePath + " -> " + dest, e);
		}
		ModuleResult result = new ModuleResult();
		result.getReturnData().put("dest_file_path", dest.toString());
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
