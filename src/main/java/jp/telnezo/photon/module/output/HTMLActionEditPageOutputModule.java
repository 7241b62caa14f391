/*
 * Adds option lists for the action edit page on top of the general edit-page output. It first runs
 * the parent's execute, then adds five label maps to that result's return data. Each map is built
 * fresh on every call as a LinkedHashMap, so the options keep the order they are put in. Three of
 * the keys get separate but equal module-parameter maps.
 */
package jp.telnezo.photon.module.output;

import java.util.LinkedHashMap;
import java.util.Map;

import jp.telnezo.photon.annotation.ModuleVersion;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;

/**
 * HTMLページに出力します.
 */
@ModuleVersion("1.0.0")
public class HTMLActionEditPageOutputModule extends HTMLGeneralEditPageOutputModule implements PhotonModule {

	@Override
	public ModuleResult execute(ModuleContext context) {
		// The parent must run first because the option maps are added to the return data of the
		// result it builds.
		ModuleResult result = super.execute(context);
		result.getReturnData().put("action_params_list", getActionParamList());
		result.getReturnData().put("output_params_list", getModuleParamList());
		result.getReturnData().put("module_params_list", getModuleParamList());
		result.getReturnData().put("after_events_list", getResultTypeList());
		result.getReturnData().put("return_vals_list", getModuleParamList());
		return result;
	}

	private Map<String, String> getActionParamList() {
		// Double-brace initialisation creates an anonymous LinkedHashMap subclass and fills it in
		// its instance initialiser. The map keys are the stored codes, and the values are the
		// labels shown for them.
		return new LinkedHashMap<String, String>() {{
			put("form", "ユーザーリクエストから取得する");
			put("static", "固定値を設定する(未実装)");
		}};
	}

	private Map<String, String> getModuleParamList() {
		return new LinkedHashMap<String, String>() {{
			put("static", "固定値");
			put("param", "アクションパラメータ");
			put("dto", "DTOの値");
			put("static_json", "固定値JSON");
		}};
	}

	private LinkedHashMap<String, String> getResultTypeList() {
	    return new LinkedHashMap<String, String>() {{
	    	put("continue", "次のモジュールの処理に進む");
	    	put("break", "以降のモジュールを実行せず、出力モジュール処理に進む");
	    	put("redirect", "リダイレクト");
	    	put("forward", "フォワード");
	    }};
	}

}
