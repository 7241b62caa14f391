/*
 * Copies files uploaded through form fields into each field's configured store directory and
 * reports the names it wrote. createFieldSettingMap first turns the field settings into a map per
 * col_cd that holds the request parameter name and the store path looked up through the common
 * system settings. updateFileNameTemplate then fills the {{key}} placeholders of the file name
 * template from the configured values. execute walks every field, fills the per-file placeholders,
 * and copies each upload. It returns the saved names and original names per col_cd, and marks the
 * result error_io when any copy fails or a name leaves the store directory.
 */
package jp.telnezo.photon.module.file;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.telnezo.photon.action.ActionParamMap;
import jp.telnezo.photon.action.FileParam;
import jp.telnezo.photon.annotation.ModuleParam;
import jp.telnezo.photon.dto.ActionDto;
import jp.telnezo.photon.exception.PhotonModuleException;
import jp.telnezo.photon.model.MapParam;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;
import jp.telnezo.photon.util.LogUtil;
import jp.telnezo.photon.util.ParamUtil;

/**
 * アップロードフィールドのファイルを設定されている保存先ディレクトリに保存するモジュール。
 * モジュールにて、指定のファイルを保存ディレクトリに保存して、コピーしたファイルのマップを返す。
 * ファイルの保存は、ソフト制約のfile_store_path_system_setting_idが示すシステム設定のnoteに指定されたディレクトリへコピーする。 
 *
 */
public class FieldFileUploadModule implements PhotonModule {
	
	/** フィールド設定情報 */
	@ModuleParam(required = true)
	private MapParam fieldSettings;
	/** フィールドのパラメータ名マップ */
	@ModuleParam(required = false)
	private MapParam fieldParamMap;
	/** コピーファイル名のテンプレート */
	@ModuleParam(required = true)
	private String fileNameTemplate;
	/** ファイル名テンプレートの値 */
	@ModuleParam(required = false)
	private MapParam fileNameValues;


	/**
	 * モジュール実行
	 */
	@SuppressWarnings("unchecked")
	@Override
	public ModuleResult execute(ModuleContext context) throws PhotonModuleException {
		ModuleResult result = new ModuleResult();
		
		// フィールド設定情報を整理
		Map<String, Map<String, String>> fieldSettingMap = createFieldSettingMap(getFieldSettings(), getFieldParamMap(), context.getDto());
		// ファイル名のテンプレートをコピーして、テンプレート値を設定
		String template = getFileNameTemplate();
		Map<String, Object> fileNameValueMap = new HashMap<String, Object>();
		if (fileNameValues != null) {
			// Without fileNameValues the map stays empty and updateFileNameTemplate returns the
			// template unchanged.
			fileNameValueMap = getFileNameValues().getParamMap();
		}
		// Module-level placeholders are replaced once here; the per-file ones {{_col_cd_}},
		// {{_file_name_}} and {{_ext_}} are filled inside the loop, on a fresh copy of the
		// template for each file.
		template = updateFileNameTemplate(template, fileNameValueMap, context.getDto());
		ActionParamMap paramMap = context.getDto().getParams();

		// 保存したファイル名を格納するマップ
		Map<String, Object> savedFileMap = new HashMap<String, Object>();
		// 保存元のファイル名を格納するマップ
		Map<String, Object> orgFileMap = new HashMap<String, Object>();
		Map<String, String> setting = null;
		String destFileName = "noname.txt";
		Path srcFilePath = null;
		Path destFilePath = null;
		FileParam[] fileParams = null;
		List<String> destFileNameList = null;
		List<String> destOrgFileNameList = null;
		// Set on any failed or refused copy; processing still goes on for the remaining files and
		// fields, and the returned maps hold only what was copied.
		boolean isIOError = false;
		
		// 各フィールドをループ
		for (Map.Entry<String, Map<String, String>> entry  : fieldSettingMap.entrySet()) {

			setting = entry.getValue();
			fileParams = paramMap.getFileParams(setting.get("param_name"));
			// A field with no upload gets no entry at all in the returned maps, while a field
			// whose uploads all fail gets an empty list.
			if (fileParams.length == 0) {
				// アップロードファイルが存在しない場合、次行へ
				continue;
			}
			
			destFileNameList = new ArrayList<String>();
			destOrgFileNameList = new ArrayList<String>();
			for(FileParam f : fileParams) {
				// ファイル名が空の場合次行へ
				if (f.getFileName().equals("")) {
					continue;
				}

				// フォーマットにしたがってファイル名を作成
				destFileName = template;
				destFileName = destFileName.replace("{{_col_cd_}}", setting.get("col_cd"));
				destFileName = destFileName.replace("{{_file_name_}}", f.getFileName());
				// The extension is everything after the first dot: report.tar.gz gives tar.gz, and
				// a name with no dot is kept whole, so README stays README.
				destFileName = destFileName.replace("{{_ext_}}", f.getFileName().replaceAll("^[^\\.]*\\.", ""));
	
				srcFilePath = Paths.get(f.getFile().getAbsolutePath());
				// An empty store_path resolves against the working directory.
				destFilePath = Paths.get(setting.get("store_path"), destFileName);
				// 保存先ディレクトリの外を指すファイル名は保存しない
				if (!destFilePath.toAbsolutePath().normalize().startsWith(Paths.get(setting.get("store_path")).toAbsolutePath().normalize())) {
					logger.error("保存先ディレクトリの外のファイル名です：" + destFileName);
					isIOError = true;
					continue;
				}
				
				try {
					// An existing target is overwritten, so two uploads that produce the same name
					// leave only the last one on disk, although both names are listed.
					Files.copy(srcFilePath, destFilePath, StandardCopyOption.REPLACE_EXISTING);
					destFileNameList.add(destFileName);
					// The two lists are appended together, so position i in each refers to the
					// same copied file.
					destOrgFileNameList.add(f.getFileName());
				} catch (IOException e) {
					logger.error("ファイルコピーに失敗しました：" + f.getFile().getAbsolutePath(), e);
					isIOError = true;
				}

			}
			
			// 保存したファイル名を設定
			savedFileMap.put(setting.get("col_cd"), destFileNameList);
			orgFileMap.put(setting.get("col_cd"), destOrgFileNameList);
		}

		result.getReturnData().put("saved_file_map", savedFileMap);
		result.getReturnData().put("org_file_name_map", orgFileMap);
		if (isIOError) {
			result.setResultType("error");
			result.setResultCode("error_io");
		}
		return result;
	}

	/**
	 * フィールド情報をMAPに整理する。
	 * {
	 *    col_cd: {
			param_name: (指定されている場合、パラメータ値、なければフィールド設定のcol_cd)
			store_path: (ソフト制約のfile_store_path_system_setting_idが示すシステム設定のnoteに指定された保存ディレクトリ)
	 *    }
	 * }
	 * @param fieldSettingsParam
	 * @param fieldParamMapParam
	 * @param dto
	 * @return
	 */
	@SuppressWarnings("unchecked")
	protected Map<String, Map<String, String>> createFieldSettingMap(MapParam fieldSettingsParam, MapParam fieldParamMapParam, ActionDto dto) {
		// 共通系のシステム設定マップを受け取る
		Map<String, Object> common = (Map<String, Object>)dto.getDataMap().get("common");
		// Expects the DTO data map to carry common.systemsetting, a map from system setting id to
		// that setting's fields.
		Map<String, Object> systemSettingMap = (Map<String, Object>)common.get("systemsetting");
		Map<String, Object> fieldParamMap = new HashMap<String, Object>();
		if (fieldParamMapParam != null) {
			Map<String, Object> param = null;
			String paramValue = null;
			for (Map.Entry<String, Object> entry : fieldParamMapParam.getParamMap().entrySet()) {
				param = (Map<String, Object>)entry.getValue();
				// Each override entry holds a type and a val, which ParamUtil resolves against the
				// DTO; the result is stored as a string keyed by field.
				paramValue = String.valueOf(ParamUtil.getParamValueByType(String.valueOf(param.get("type")), param.get("val"), dto));
				fieldParamMap.put(entry.getKey(), paramValue);
			}
		}
		Map<String, Object> fieldSettings = fieldSettingsParam.getParamMap();
		Map<String, Map<String, String>> fieldSettingMap = new HashMap<String, Map<String, String>>();
		Map<String, Object> fieldSetting = null;
		Map<String, Object> softConst = null;
		Map<String, String> setting = null;
		String storePathSystemSettingId = null;
		Map<String, Object> storePathSetting = null;
		String storePath = null;
		if (fieldSettings != null) {
			for (Map.Entry<String, Object> entry : fieldSettings.entrySet()) {
				fieldSetting = (Map<String, Object>)entry.getValue();
				setting = new HashMap<String, String>();
				setting.put("col_cd", entry.getKey());
				// The parameter name is the resolved override for this field if one exists, else
				// the field's own col_cd; if neither exists, String.valueOf gives the text null.
				setting.put("param_name", String.valueOf(fieldParamMap.getOrDefault(entry.getKey(), fieldSetting.get("col_cd"))));
	
				storePath = "";
				// フィールド設定のソフト制約設定を取得
				softConst = (Map<String, Object>)fieldSetting.getOrDefault("soft_const", null);
				if (softConst != null) {
					// 保存先パスが設定されている設定IDを取得
					storePathSystemSettingId = String.valueOf(softConst.getOrDefault("file_store_path_system_setting_id", ""));
					if (storePathSystemSettingId.length() > 0) {
						// システム設定が取得できる場合、値を取得
						storePathSetting = (Map<String, Object>)systemSettingMap.getOrDefault(storePathSystemSettingId, null);
						if (storePathSetting != null) {
							// 保存パスを取得
							storePath = String.valueOf(storePathSetting.getOrDefault("note", ""));
						}
					}
				}
				if (storePath.equals("")) {
					logger.info("col_cd: " + entry.getKey() + " file_store_path_system_setting_idから保存先パスを取得できませんでした：" + storePathSystemSettingId);
				}
				setting.put("store_path", storePath);
	
				fieldSettingMap.put(entry.getKey(), setting);
			}
		}
		return fieldSettingMap;
	}

	/**
	 * ファイル名のテンプレートに指定されているテンプレートを動的に値を置き換える
	 * @param template
	 * @param fileNameValueMap
	 * @param dto
	 * @return
	 */
	@SuppressWarnings("unchecked")
	protected String updateFileNameTemplate(String template, Map<String, Object> fileNameValueMap, ActionDto dto) {
		if (fileNameValueMap == null || fileNameValueMap.size() == 0) {
			return template;
		}
		String updatedTemplate = template;
		Map<String, Object> param = null;
		String paramValue  = null;
		for (Map.Entry<String, Object> entry : fileNameValueMap.entrySet()) {
			param = (Map<String, Object>)entry.getValue();
			paramValue = String.valueOf(ParamUtil.getParamValueByType(String.valueOf(param.get("type")), param.get("val"), dto));
			// String.replace changes every occurrence, so a placeholder used twice is filled
			// twice. Example: {{user}}_{{_file_name_}} with user resolving to u01 becomes
			// u01_{{_file_name_}}, which execute later turns into u01_photo.jpg for an upload
			// named photo.jpg.
			updatedTemplate = updatedTemplate.replace("{{" + entry.getKey() + "}}", paramValue);
		}
		return updatedTemplate;
	}

	public MapParam getFieldSettings() {
		return fieldSettings;
	}

	public void setFieldSettings(MapParam fieldSettings) {
		this.fieldSettings = fieldSettings;
	}

	public MapParam getFieldParamMap() {
		return fieldParamMap;
	}

	public void setFieldParamMap(MapParam fieldParamMap) {
		this.fieldParamMap = fieldParamMap;
	}

	public String getFileNameTemplate() {
		return fileNameTemplate;
	}

	public void setFileNameTemplate(String fileNameTemplate) {
		this.fileNameTemplate = fileNameTemplate;
	}

	public MapParam getFileNameValues() {
		return fileNameValues;
	}

	public void setFileNameValues(MapParam fileNameValues) {
		this.fileNameValues = fileNameValues;
	}
	
	/** ロガー */
	protected final LogUtil logger = new LogUtil(FieldFileUploadModule.class);
}
