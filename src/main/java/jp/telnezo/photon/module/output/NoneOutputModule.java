/*
 * Output module that writes nothing: each execute call ignores the context and returns a new
 * result whose "output_text" is the empty string.
 */
package jp.telnezo.photon.module.output;

import jp.telnezo.photon.annotation.ModuleVersion;
import jp.telnezo.photon.exception.PhotonModuleException;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;

/**
 * 出力を行わないモジュールです.出力テキストとして空文字を返します.
 */
@ModuleVersion("1.0.0")
public class NoneOutputModule implements PhotonModule {

	@Override
	public ModuleResult execute(ModuleContext context) throws PhotonModuleException {
		ModuleResult result = new ModuleResult();
		result.getReturnData().put("output_text", "");
		return result;
	}

}
