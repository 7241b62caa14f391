/*
 * Looks up the action setting for a request and builds an ActionDto from it and the request data.
 * It runs the action's modules inside one Doma transaction, then either dispatches again to a
 * forward URL or runs the output module. The first two public dispatch overloads hand off to the
 * request-based overload, which picks how URL-linked init params are resolved. That overload and
 * the tenant/app/pattern overload both end in dispatchAction. dispatchAction merges request and
 * init params into an ActionParamMap, records the current and previous URL and params in the
 * session per tenant and app, and then calls processActionModules.
 */
package jp.telnezo.photon.action;

import java.io.File;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import jp.telnezo.photon.dao.DomaConfig;
import jp.telnezo.photon.dto.ActionDto;
import jp.telnezo.photon.exception.PhotonFrameworkException;
import jp.telnezo.photon.exception.PhotonModuleException;
import jp.telnezo.photon.exception.PhotonPageNotFoundException;
import jp.telnezo.photon.module.ModuleProcessor;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.util.DateUtil;
import jp.telnezo.photon.util.LogUtil;
import jp.telnezo.photon.util.StringUtil;

import org.seasar.doma.jdbc.tx.TransactionManager;

/**
 * <p><dd>
 * アクションアセンブルクラス
 * </dd></p>
 *
 */
public class ActionDispatcher {

    /**
     * ロガー
     */
    protected final LogUtil logger = new LogUtil(ActionDispatcher.class);

    /**
     * コンストラクタ
     */
    public ActionDispatcher() {
        super();
    }

    /**
     * インスタンス取得
     *
     * @return 新しいインスタンス
     */
    public static ActionDispatcher getInstance() {
        // Each call returns a new instance; the logger is the only instance state.
        return new ActionDispatcher();
    }

    /**
     * アクション実行
     *
     * @param requestURL アクションURL
     * @param parameters パラメータマップ
     * @param session セッションオブジェクト
     * @param remoteAddress ユーザー IP ADDRESS
     * @param dataMap モジュール間で共有するデータ
     * @param message モジュール間で共有するメッセージ
     * @return アクション実行結果
     * @throws jp.telnezo.photon.exception.PhotonFrameworkException PhotonFrameworkException
     * @throws jp.telnezo.photon.exception.PhotonModuleException PhotonModuleException
     * @throws jp.telnezo.photon.exception.PhotonPageNotFoundException PhotonPageNotFoundException
     */
    public ActionDto dispatch(String requestURL, Map<String, Object> parameters, HttpSession session, String remoteAddress, Map<String, Object> dataMap, Map<String, Object> message) throws PhotonFrameworkException, PhotonModuleException, PhotonPageNotFoundException {
        // Passes null for both the request and the init parameters, so the init params are
        // resolved from the URL alone in the request-based overload.
        return dispatch(requestURL, null, session, null, parameters, dataMap, message);
    }

    /**
     * アクション実行
     *
     * @param requestURL アクションURL
     * @param initparameters URL連結パラメータマップ
     * @param parameters パラメータマップ
     * @param session セッションオブジェクト
     * @param remoteAddress ユーザー IP ADDRESS
     * @param dataMap モジュール間で共有するデータ
     * @param message モジュール間で共有するメッセージ
     * @return アクション実行結果
     * @throws jp.telnezo.photon.exception.PhotonFrameworkException PhotonFrameworkException
     * @throws jp.telnezo.photon.exception.PhotonModuleException PhotonModuleException
     * @throws jp.telnezo.photon.exception.PhotonPageNotFoundException PhotonPageNotFoundException
     */
    public ActionDto dispatch(String requestURL, Map<String, Object> initparameters, Map<String, Object> parameters, HttpSession session, String remoteAddress, Map<String, Object> dataMap, Map<String, Object> message) throws PhotonFrameworkException, PhotonModuleException, PhotonPageNotFoundException {
        // Passes the caller's init parameters with no request, so the explicit-map branch of
        // getInitParams is taken.
        return dispatch(requestURL, null, session, initparameters, parameters, dataMap, message);
    }

    /**
     * アクション実行
     *
     * @param requestURL アクションURL
     * @param request HttpServletRequest
     * @param session セッションオブジェクト
     * @param initparameters URL連結パラメータマップ
     * @param parameters パラメータマップ
     * @param dataMap モジュール間で共有するデータ
     * @param message モジュール間で共有するメッセージ
     * @return アクション実行結果
     * @throws jp.telnezo.photon.exception.PhotonFrameworkException PhotonFrameworkException
     * @throws jp.telnezo.photon.exception.PhotonModuleException PhotonModuleException
     * @throws jp.telnezo.photon.exception.PhotonPageNotFoundException PhotonPageNotFoundException
     */
    public ActionDto dispatch(String requestURL, HttpServletRequest request, HttpSession session, Map<String, Object> initparameters, Map<String, Object> parameters, Map<String, Object> dataMap, Map<String, Object> message) throws PhotonFrameworkException, PhotonModuleException, PhotonPageNotFoundException {
        // A null setting is not rejected here; dispatchAction throws PhotonPageNotFoundException
        // for it once the init params have been resolved.
        ActionFactory actInstance = ActionFactory.newInstance();
        Map<String, Object> actionSetting = actInstance.getActionSetting(requestURL);
        Map<String, Object> initparams = null;
        // The sources are tried in a fixed order: explicit init parameters win over the servlet
        // request, and the URL alone is the last resort.
        if (initparameters != null) {
            initparams = actInstance.getInitParams(requestURL, actionSetting, initparameters);
        } else if (request != null) {
            initparams = actInstance.getInitParams(request, actionSetting);
        } else {
            initparams = actInstance.getInitParams(requestURL, actionSetting);
        }
        return dispatchAction(requestURL, actionSetting, session, initparams, parameters, dataMap, message);
    }

    /**
     * アクション実行
     *
     * @param tenantId テナントID
     * @param appId アプリケーションID
     * @param urlPattern アクションURL
     * @param initparameters URL連結パラメータマップ
     * @param parameters パラメータマップ
     * @param dataMap モジュール間で共有するデータ
     * @param message モジュール間で共有するメッセージ
     * @return アクション実行結果
     * @throws jp.telnezo.photon.exception.PhotonFrameworkException PhotonFrameworkException
     * @throws jp.telnezo.photon.exception.PhotonModuleException PhotonModuleException
     * @throws jp.telnezo.photon.exception.PhotonPageNotFoundException PhotonPageNotFoundException
     */
    public ActionDto dispatch(String tenantId, String appId, String urlPattern, Map<String, Object> initparameters, Map<String, Object> parameters, Map<String, Object> dataMap, Map<String, Object> message) throws PhotonFrameworkException, PhotonModuleException, PhotonPageNotFoundException {
        /*
         * アクションセット
         */
        ActionFactory actInstance = ActionFactory.newInstance();
        // Unlike the URL-based path, a missing setting is rejected before any init params are
        // resolved.
        Map<String, Object> actionSetting = actInstance.getActionSetting(tenantId, appId, urlPattern);
        if (actionSetting == null) {
            throw new PhotonPageNotFoundException("Actionが見つかりませんでした： " + tenantId + ":" + appId + ":" + urlPattern);
        }
        Map<String, Object> initparams = null;
        if (initparameters != null) {
            // The setting's "url_combined" value, or "" when that key is absent, stands in for the
            // request URL both here and in the dispatch below.
            initparams = actInstance.getInitParams(StringUtil.defaultString(actionSetting.getOrDefault("url_combined", "")), actionSetting, initparameters);
        } else {
            initparams = actInstance.getInitParams(StringUtil.defaultString(actionSetting.getOrDefault("url_combined", "")), actionSetting);
        }

        // The session is null on this path, so dispatchAction skips saving the request URL and
        // params.
        return dispatchAction(StringUtil.defaultString(actionSetting.getOrDefault("url_combined", "")), actionSetting, null, initparams, parameters, dataMap, message);
    }

    /**
     * アクション実行
     *
     * @param requestURL アクションURL
     * @param actionSetting アクションセット
     * @param session セッションオブジェクト
     * @param initparams URL連結パラメータマップ
     * @param parameters パラメータマップ
     * @param dataMap モジュール間で共有するデータ
     * @param message モジュール間で共有するメッセージ
     * @return アクション実行結果
     * @throws jp.telnezo.photon.exception.PhotonPageNotFoundException PhotonPageNotFoundException
     * @throws jp.telnezo.photon.exception.PhotonFrameworkException PhotonFrameworkException
     * @throws jp.telnezo.photon.exception.PhotonModuleException PhotonModuleException
     */
    protected ActionDto dispatchAction(String requestURL, Map<String, Object> actionSetting, HttpSession session, Map<String, Object> initparams, Map<String, Object> parameters, Map<String, Object> dataMap, Map<String, Object> message) throws PhotonPageNotFoundException, PhotonFrameworkException, PhotonModuleException {
        // Taken before the DTO is built, so the end log covers parameter building, session
        // bookkeeping and module processing.
        long startTime = Long.parseLong(DateUtil.getYYYYMMDDHHMIMS());

        /*
         * DTOセット
         */
        ActionDto dto = new ActionDto();
        dto.setAction(actionSetting);
        dto.setSession(session);
        dto.setInitParams(initparams);
        dto.setRawParams(parameters);
        // Only non-null maps are set; with null, the DTO's setters for these maps are not called
        // at all.
        if (dataMap != null) {
            dto.setDataMap(dataMap);
        }
        if (message != null) {
            dto.setMessages(message);
        }
        String actionName = "";

        if (actionSetting != null) {
            /*
             * アクション名取得
             */
            actionName = StringUtil.defaultString(actionSetting.get("action_id"), "");

            /*
             * アプリケーション実行ログ
             */
            logger.info(String.format("[ACTION][%s] start", actionName));

            /*
             * アクションパラメータセット
             */
            ActionParamMap actionParams = createActionParams(parameters);

            /*
             * URL連結パラメータセット
             */
            for (Map.Entry<String, Object> param : initparams.entrySet()) {
                // Init params are applied after the request params, so a URL-linked value replaces
                // a request value with the same key with a one-element array. Each value must be a
                // String, or the cast throws ClassCastException. initparams must be non-null.
                actionParams.put(param.getKey(), (String) param.getValue());
            }

            dto.setParams(actionParams);

            /*
             * Save request parameters to session
             */
            if (session != null) {
                // Runs before the modules, so the session record is updated even when module
                // processing later throws.
                saveRequestUrlAndParams(actionSetting, parameters, session, requestURL);
            }

            /*
             * モジュール実行
             */
            dto = processActionModules(dto);

            /*
             * アプリケーション実行ログ
             */
            logger.info(String.format("[ACTION][%s] end %d ms", actionName, Long.parseLong(DateUtil.getYYYYMMDDHHMIMS()) - startTime));

        } else {
            // Reached only when no setting was found; a null URL is shown as "".
            throw new PhotonPageNotFoundException("Actionが見つかりませんでした： " + StringUtil.defaultString(requestURL, ""));
        }

        return dto;
    }

    /**
     * アクション内のモジュールを実行する
     *
     * @param dto アクションDTO
     * @return アクション実行結果
     * @throws jp.telnezo.photon.exception.PhotonFrameworkException PhotonFrameworkException
     * @throws jp.telnezo.photon.exception.PhotonModuleException PhotonModuleException
     * @throws jp.telnezo.photon.exception.PhotonPageNotFoundException PhotonPageNotFoundException
     */
    protected ActionDto processActionModules(ActionDto dto) throws PhotonFrameworkException, PhotonModuleException, PhotonPageNotFoundException {
        /*
         * フックアクション取得
         */
        Map<String, List<Map<String, Object>>> fookActions = ActionFactory.newInstance().getFookActions(dto.getTenantId(), dto.getAppId());

        /*
         * Begin transaction
         */
        TransactionManager transactionManager = DomaConfig.singleton().getTransactionManager();
        // The lambda below can only capture effectively final locals, so dto is copied first.
        ActionDto moduleDto = dto;
        // required runs the block in a Doma transaction. Because the lambda cannot throw checked
        // exceptions, each failure is logged and wrapped in RuntimeException. That exception
        // leaves required, so callers receive a RuntimeException rather than the declared Photon
        // exceptions. Hook actions are loaded before the transaction and passed unchanged to the
        // processor.
        dto = transactionManager.required(() -> {
            ActionDto resultDto = moduleDto;
            try {
                ModuleProcessor moduleProcessor = new ModuleProcessor();
                resultDto = moduleProcessor.processModules(moduleDto, fookActions);
            } catch (PhotonPageNotFoundException ex) {
                logger.error(logger.getStackTrace(ex));
                throw new RuntimeException(ex);
            } catch (PhotonModuleException ex) {
                logger.error(logger.getStackTrace(ex));
                throw new RuntimeException(ex);
            } catch (PhotonFrameworkException ex) {
                logger.error(logger.getStackTrace(ex));
                throw new RuntimeException(ex);
            } catch (Exception ex) {
                logger.error(logger.getStackTrace(ex));
                throw new RuntimeException(ex);
            }
            return resultDto;
        });

        /*
         * アクションリダイレクト処理
         */
        if (dto.getResultType().equals("forward")) {
            // On "forward", the raw params are merged with the after-params via putAll, which
            // mutates the map returned by getRawParams. After-params win on duplicate keys. The
            // DTO is then dispatched again with the same session, init params, data and messages.
            // Each forward nests another dispatch call with its own transaction, and the nested
            // call produces the returned DTO, so this frame adds no timestamp and runs no output
            // module.
            String nextUrl = dto.getNextFullUrl();
            Map<String, Object> paramMap = dto.getRawParams();
            paramMap.putAll(dto.getAfterParams());
            return dispatch(nextUrl, null, dto.getSession(), dto.getInitParams(), paramMap, dto.getDataMap(), dto.getMessages());
        }

        /*
         * タイムスタンプ
         */
        dto.put("_app", "timeStamp", DateUtil.getYYYYMMDDHHMIMS());

        /*
         * アクションアウトプットモジュール実行
         */
        if (Arrays.asList("continue", "break").contains(dto.getResultType())) {
            // Only "continue" and "break" results reach the output module; any other non-forward
            // result type is returned with just the timestamp added.
            ModuleProcessor processor = new ModuleProcessor();
            dto = processor.processOutputModule(dto);
        }
        return dto;
    }

    /**
     * アクションパラメータを生成する
     *
     * @param parameters パラメータマップ
     *
     * @return ActionParamMap
     */
    protected ActionParamMap createActionParams(Map<String, Object> parameters) {
        // Values are classified by runtime type. File[] entries become FileParam arrays. String[]
        // entries are stored as they are. Anything else is cast to String and stored as a
        // one-element array; a null value becomes {null}, and a non-String value throws
        // ClassCastException. The companion "ContentType" and "FileName" entries are String[], so
        // they also appear as ordinary params.
        ActionParamMap aecParams = new ActionParamMap();

        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
            if (entry.getValue() instanceof File[]) {
                FileParam[] fileParams = createFileParam(entry.getKey(), (File[]) entry.getValue(), parameters);
                aecParams.getFileParams().put(entry.getKey(), fileParams);
            } else if (entry.getValue() instanceof String[]) {
                aecParams.getParams().put(entry.getKey(), (String[]) entry.getValue());
            } else {
                aecParams.put(entry.getKey(), (String) entry.getValue());
            }
        }

        return aecParams;
    }

    /**
     * ファイルパラメータを生成する
     *
     * @param key キー
     *
     * @param files アップロードファイル
     * @param parameters パラメータマップ
     *
     * @return FileParam配列
     */
    protected FileParam[] createFileParam(String key, File[] files, Map<String, Object> parameters) {
        // Metadata is matched to files by position in the companion arrays named key+"ContentType"
        // and key+"FileName". An absent or shorter companion gives "". Example: key "photo" with
        // two files, contentTypes {"image/png"} and no names yields (file0, "image/png", "") and
        // (file1, "", "").
        String contentTypeKey = key + "ContentType";
        String[] contentTypes = (String[]) parameters.getOrDefault(contentTypeKey, new String[]{});
        int contentTypeSize = contentTypes.length;

        String fileNameKey = key + "FileName";
        String[] fileNames = (String[]) parameters.getOrDefault(fileNameKey, new String[]{});
        int fileNameSize = fileNames.length;

        List<FileParam> fileParams = new ArrayList<>();
        String contentType = null;
        String fileName = null;
        for (int i = 0; i < files.length; i++) {
            contentType = contentTypeSize > i ? contentTypes[i] : "";
            fileName = fileNameSize > i ? fileNames[i] : "";
            fileParams.add(new FileParam(files[i], contentType, fileName));
        }
        
        return fileParams.toArray(new FileParam[0]);
    }

    /**
     * モジュールリターンをアクションリターンに変換する
     *
     * @param moduleReturnSettings モジュールリターンマップ
     * @param result モジュール実行結果オブジェクト
     * @return アクションリターン変換済みモジュール実行結果
     */
    protected Map<String, Object> convertModuleReturns(List<Map<String, Object>> moduleReturnSettings, ModuleResult result) {
        // Rewrites the module's return-data map in place and returns that same map. Settings apply
        // in list order, so a later copy sees earlier writes. transfer_type 1 copies the value
        // stored under transfer_val (null if absent), type 2 stores transfer_val itself, and other
        // types are ignored. Example: data {a=1} with settings (1, b, a) and (2, c, x) gives {a=1,
        // b=1, c="x"}. transfer_type must be a non-null Integer.
        Map<String, Object> convertedResults = result.getReturnData();
        int transferType = 0;
        String returnKey = null;
        String transferVal = null;
        for (Map<String, Object> moduleReturnSetting : moduleReturnSettings) {
            transferType = (Integer) moduleReturnSetting.get("transfer_type");
            returnKey = (String) moduleReturnSetting.get("return_key");
            transferVal = (String) moduleReturnSetting.get("transfer_val");
            if (transferType == 1) {
                convertedResults.put(returnKey, convertedResults.get(transferVal));
            } else if (transferType == 2) {
                convertedResults.put(returnKey, transferVal);
            }
        }
        return convertedResults;
    }

    /**
     * Save object with tenant id and app id to session
     *
     * @param session session
     * @param key variable key
     * @param tenantId tenant id
     * @param appId app id
     * @param value object
     */
    protected void setSessionByKeyAndTenantId(HttpSession session, String key, String tenantId, String appId, Object value) {
        // Attributes are namespaced as key-tenant-app, for example "currentRequestUrl-t1-app1", so
        // separate tenants and apps in one session do not collide.
        session.setAttribute(key + "-" + tenantId + "-" + appId, value);
    }

    /**
     * Get object from session by tenant id and app id
     *
     * @param session session
     * @param key variable key
     * @param tenantId tenant id
     * @param appId app id
     * @return object
     */
    protected Object getSessionByKeyAndTenantId(HttpSession session, String key, String tenantId, String appId) {
        // Reads the attribute under the same key-tenant-app name that setSessionByKeyAndTenantId
        // writes.
        return session.getAttribute(key + "-" + tenantId + "-" + appId);
    }

    /**
     * Save request url and params to session
     *
     * @param actionSetting アクションセット
     * @param parameters パラメータマップ
     * @param session セッションオブジェクト
     * @param requestURL アクションURL
     */
    protected void saveRequestUrlAndParams(Map<String, Object> actionSetting, Map<String, Object> parameters, HttpSession session, String requestURL) {
        // Missing tenant or app ids become "", giving names such as "currentRequestUrl--".
        String tenantId = StringUtil.defaultString(actionSetting.get("tenant_id"), "");
        String appId = StringUtil.defaultString(actionSetting.get("app_id"), "");
        String previousRequestUrl = (String) getSessionByKeyAndTenantId(session, "currentRequestUrl", tenantId, appId);
        Map<String, Object> previousRequestUrlParam = (Map<String, Object>) getSessionByKeyAndTenantId(session, "currentRequestUrlParam", tenantId, appId);
        // The maps count as equal when both are null, or when they have the same size and every
        // current key exists in the previous map with a value that isSameParamObject accepts. A
        // non-null map against a null previous map is unequal.
        boolean mapEquals = false;
        if (parameters == null) {
            if (previousRequestUrlParam == null) {
                mapEquals = true;
            }
        } else {
            if (previousRequestUrlParam != null) {
                if (parameters.size() == previousRequestUrlParam.size()) {
                    mapEquals = true;
                    for (Map.Entry<String, Object> currentParam : parameters.entrySet()) {
                        if (!previousRequestUrlParam.containsKey(currentParam.getKey())) {
                            mapEquals = false;
                            break;
                        } else {
                            mapEquals = isSameParamObject(currentParam.getValue(), previousRequestUrlParam.get(currentParam.getKey()));
                            if (!mapEquals) {
                                break;
                            }
                        }
                    }
                } else {
                    mapEquals = false;
                }
            }
        }
        // The session is written only when the URL or params changed, so reloading the same page
        // leaves "previous" pointing at the page before it. The old current pair is shifted into
        // previous, then the new pair becomes current.
        if (!requestURL.equals(previousRequestUrl) || !mapEquals) {
            String currentRequestUrl = null;
            if (previousRequestUrl != null) {
                currentRequestUrl = new String(previousRequestUrl);
            }
            Map<String, Object> currentRequestUrlParam = null;
            if (previousRequestUrlParam != null) {
                // A shallow copy: the value arrays are shared with the old map.
                currentRequestUrlParam = new HashMap<>(previousRequestUrlParam);
            }
            setSessionByKeyAndTenantId(session, "previousRequestUrl", tenantId, appId, currentRequestUrl);
            setSessionByKeyAndTenantId(session, "previousRequestUrlParam", tenantId, appId, currentRequestUrlParam);
            setSessionByKeyAndTenantId(session, "currentRequestUrl", tenantId, appId, requestURL);
            // The parameters map is stored as given, with no copy made here.
            setSessionByKeyAndTenantId(session, "currentRequestUrlParam", tenantId, appId, parameters);
        }
    }

    /**
     * パラメータ値が同じかどうか比較する(配列は要素ごとに比較)
     */
    private boolean isSameParamObject(Object currentParamvalue, Object previousParamvalue) {
        // A null value equals only null. Values whose runtime type names differ are unequal, so a
        // String never equals a String[].
        if (currentParamvalue == null) {
            return previousParamvalue == null;
        } else {
            if (previousParamvalue != null) {
                Class currentParamvalueClass = currentParamvalue.getClass();
                Class previousParamvalueClass = previousParamvalue.getClass();
                if (!currentParamvalueClass.getTypeName().equals(previousParamvalueClass.getTypeName())) {
                    return false;
                }
                int currentLength = 0;
                int previousLength = 0;
                // With equal type names, both values are arrays or neither is. Arrays are compared
                // by length first, then element by element with equals, so nested arrays compare
                // by identity. Example: {"a","b"} vs {"a","b"} is equal, while {"a"} vs {"a","b"}
                // fails on length.
                if (currentParamvalueClass.isArray() && previousParamvalueClass.isArray()) {
                    currentLength = Array.getLength(currentParamvalue);
                    previousLength = Array.getLength(previousParamvalue);
                    if (currentLength != previousLength) {
                        return false;
                    }
                }
                if (currentParamvalueClass.isArray() && previousParamvalueClass.isArray()) {
                    for (int i = 0; i < currentLength; i++) {
                        Object currentVal = Array.get(currentParamvalue, i);
                        Object previousVal = Array.get(previousParamvalue, i);
                        if (currentVal == null) {
                            if (previousVal != null) {
                                return false;
                            }
                        } else if (!currentVal.equals(previousVal)) {
                            return false;
                        }
                    }
                } else {
                    // Non-array values fall back to their own equals.
                    if (!currentParamvalue.equals(previousParamvalue)) {
                        return false;
                    }
                }
            } else {
                return false;
            }
        }
        return true;
    }

}
