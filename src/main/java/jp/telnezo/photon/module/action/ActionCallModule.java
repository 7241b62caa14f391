/*
 * Runs another stored action as a child of the current one. It loads the child's module list by
 * tenant, app and action ID, and builds a child ActionDto that keeps the parent's action settings,
 * session and parameters but swaps in those modules. It seeds the child's data map with values
 * resolved from the parent under a prefix key, plus the parent's "common" entry. It then runs the
 * child through ModuleProcessor and copies the data-map entries the child added, and its messages,
 * into this module's result.
 */
package jp.telnezo.photon.module.action;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.telnezo.photon.annotation.ModuleParam;
import jp.telnezo.photon.dao.DomaConfig;
import jp.telnezo.photon.dao.MetaObjectDao;
import jp.telnezo.photon.dao.MetaObjectDaoImpl;
import jp.telnezo.photon.dto.ActionDto;
import jp.telnezo.photon.exception.PhotonFrameworkException;
import jp.telnezo.photon.exception.PhotonModuleException;
import jp.telnezo.photon.exception.PhotonPageNotFoundException;
import jp.telnezo.photon.model.MapParam;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleProcessor;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;
import jp.telnezo.photon.util.JsonUtil;
import jp.telnezo.photon.util.LogUtil;
import jp.telnezo.photon.util.ParamUtil;

import org.postgresql.util.PGobject;
import org.seasar.doma.jdbc.tx.TransactionManager;

/**
 * 子アクションを処理する PhotonModule実装クラスです。
 *
 */
public class ActionCallModule implements PhotonModule {
	/**
	 * テナントID
	 */
	@ModuleParam(required = true)
	private String tenantId;
	
	/**
	 * アプリケーションID
	 */
	@ModuleParam(required = true)
	private String appId;
	
	/**
	 * アクションID
	 */
	@ModuleParam(required = true)
	private String actionId;
	
	/**
	 * 子アクションに受け渡すデータマップの値を設定する
	 * 
	 */
	@ModuleParam(required = false)
	private MapParam dataMapValues;
	
	/**
	 * データマップを戻す場合のキーを設定する
	 * 
	 */
	@ModuleParam(required = false)
	private String dataMapReturnPrefix;
	
	/** ロガー */
	protected final LogUtil logger = new LogUtil(ActionCallModule.class);
	
	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public ModuleResult execute(ModuleContext context)
			throws PhotonModuleException, PhotonPageNotFoundException {
		ModuleResult result = new ModuleResult();

		MetaObjectDao dao = new MetaObjectDaoImpl();
		// The lookup runs through tm.required, so it joins the current transaction or starts one.
		TransactionManager tm = DomaConfig.singleton().getTransactionManager();
		
		// 子アクションを取得
		List<Map<String, Object>> actionList = tm.required(() -> {
			return dao.selectActionByActionId(tenantId, appId, actionId);
		});
		// With no matching action, nothing is set on the result and the child is not run.
		if(actionList.size() == 0) {
			// 取得できなかった
			logger.error("子アクションが取得できませんでした。");
			return result;
		}
		Map<String, Object> action = actionList.get(0);
		// Only the first row is used; its modules column is a PGobject holding JSON text, which is
		// parsed into a list.
		List modules = JsonUtil.jsonToList(((PGobject) action.get("modules")).getValue());

		// 呼び出し元の情報をコピー
		ActionDto parentDto = context.getDto();
		// A new map gets a copy of the parent's action entries, so replacing "modules" below
		// leaves the parent's action map unchanged.
		Map<String, Object> childAction = new HashMap<>();
		childAction.putAll(parentDto.getAction());
		childAction.put("modules", modules); // モジュールを切り替え
		ActionDto dto = new ActionDto();
		dto.setAction(childAction);
		dto.setSession(parentDto.getSession());
		dto.setInitParams(parentDto.getInitParams());
		dto.setRawParams(parentDto.getRawParams());
		dto.setParams(parentDto.getParams());

		// データマップを設定
		Map<String, Object> dataMapData = createDataMapData(getDataMapValues().getParamMap(), parentDto);
		Map<String,Object> dataMap = new HashMap<>();
		// With the default prefix the child sees a data map of the form {"parent": {...},
		// "common": {...}}.
		dataMap.put(getDataMapReturnPrefix(), dataMapData);
		// getOrDefault supplies an empty map when the parent has no "common" entry.
		dataMap.put("common", parentDto.getDataMap().getOrDefault("common", new HashMap<>()));
		dto.setDataMap(dataMap);
		
		// 子アクションを実行
		ModuleProcessor processor = new ModuleProcessor();
		try {
			// processModules returns the DTO after the child's modules have run, so dto is
			// reassigned to read its results.
			dto = processor.processModules(dto, new HashMap<>());
			
			// 実行結果を取得
			Map<String,Object> resultDataMap = dto.getDataMap();
			// The seeded prefix and "common" keys are dropped, so only entries the child added
			// reach the caller; a value the child wrote under the prefix key is dropped as well.
			resultDataMap.remove(getDataMapReturnPrefix());
			resultDataMap.remove("common");
			result.getReturnData().putAll(resultDataMap);
			result.setMessages(dto.getMessages());
		} catch (PhotonFrameworkException e) {
			logger.error("子アクションでエラーが発生しました", e);
			// Only PhotonFrameworkException is wrapped here; any other exception from the child
			// leaves this method unchanged.
			throw new PhotonModuleException("子アクションでエラーが発生しました", e);
		}
		return result;
	}

	/**
	 * 親アクションのテンプレートデータ（paramsのvalueなど）を子アクションに受け渡すデータ設定値に変換
	 * 
	 * @param srcParams 受け渡すデータの設定値
	 * @param dto 親アクションのアクションDTO
	 * @return 受け渡すデータ
	 */
	protected Map<String, Object> createDataMapData(Map<String, Object> srcParams, ActionDto dto) {
		// LinkedHashMap keeps the configured order of the entries.
		Map<String, Object> params = new LinkedHashMap<>();
		for(Map.Entry<String, Object> param : srcParams.entrySet()) {
			// Each configured value must be a map with "type" and "val"; a missing type becomes
			// the text "null". The value is resolved against the parent DTO by ParamUtil for that
			// type.
			String type = String.valueOf(((Map<String, ?>) param.getValue()).get("type"));
			params.put(param.getKey(), ParamUtil.getParamValueByType(type, ((Map<String, ?>) param.getValue()).get("val"), dto));
		}
		return params;
	}

	/**
	 * テナントIDを取得します。
	 *
	 *
	 * @return テナントID
	 */
	public String getTenantId() {
		return tenantId;
	}

	/**
	 * テナントIDを設定します。
	 *
	 *
	 * @param tenantId テナントID
	 */
	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	/**
	 * アプリケーションIDを取得します。
	 *
	 *
	 * @return アプリケーションID
	 */
	public String getAppId() {
		return appId;
	}

	/**
	 * アプリケーションIDを設定します。
	 *
	 *
	 * @param appId アプリケーションID
	 */
	public void setAppId(String appId) {
		this.appId = appId;
	}

	/**
	 * アクションIDを取得します。
	 *
	 *
	 * @return アクションID
	 */
	public String getActionId() {
		return actionId;
	}

	/**
	 * アクションIDを設定します。
	 *
	 *
	 * @param actionId アクションID
	 */
	public void setActionId(String actionId) {
		this.actionId = actionId;
	}

	/**
	 * 子アクションの処理に引き渡すデータを取得します。
	 *
	 *
	 * @return 子アクションの処理に引き渡すデータ
	 */
	public MapParam getDataMapValues() {
		// A null value is replaced with an empty MapParam and stored, so execute can iterate it
		// without a null check.
		if(this.dataMapValues == null) {
			this.dataMapValues = new MapParam();
		}
		return dataMapValues;
	}

	/**
	 * 子アクションの処理に引き渡すデータを設定します。
	 *
	 *
	 * @param dataMapValues 子アクションの処理に引き渡すデータ
	 */
	public void setDataMapValues(MapParam dataMapValues) {
		this.dataMapValues = dataMapValues;
	}

	/**
	 * 受け渡し設定値を戻す場合のプレフィックスを取得します。
	 *
	 *
	 * @return プレフィックス
	 */
	public String getDataMapReturnPrefix() {
		if(this.dataMapReturnPrefix == null) {
			// "parent" is the default key under which the passed data appears in the child's data
			// map.
			this.dataMapReturnPrefix = "parent";
		}
		return dataMapReturnPrefix;
	}

	/**
	 * 受け渡し設定値を戻す場合のプレフィックスを設定します。
	 *
	 *
	 * @param dataMapReturnPrefix プレフィックス
	 */
	public void setDataMapReturnPrefix(String dataMapReturnPrefix) {
		this.dataMapReturnPrefix = dataMapReturnPrefix;
	}
	
	
}
