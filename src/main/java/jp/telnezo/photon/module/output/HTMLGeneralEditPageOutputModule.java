/*
 * Returns a template path as module output without rendering anything. execute copies the
 * setter-injected templatePath into the return data under "templatePath".
 */
package jp.telnezo.photon.module.output;

import jp.telnezo.photon.annotation.ModuleParam;
import jp.telnezo.photon.annotation.ModuleVersion;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;

/**
 * HTMLページに出力します.テンプレートのパス(テナントのディレクトリからの相対パス)を返します.
 */
@ModuleVersion("1.0.0")
public class HTMLGeneralEditPageOutputModule implements PhotonModule {

	/** テンプレートのパス(例: /hello.html) */
	@ModuleParam(required = true)
	private String templatePath;

	@Override
	public ModuleResult execute(ModuleContext context) {
		ModuleResult result = new ModuleResult();
		// The value is passed through as it was set, including null when the setter was never
		// called.
		result.getReturnData().put("templatePath", templatePath);
		return result;
	}

	public String getTemplatePath() {
		return templatePath;
	}

	public void setTemplatePath(String templatePath) {
		this.templatePath = templatePath;
	}
}
