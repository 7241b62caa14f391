/*
 * Runs an action's chain of modules and then its output module, with the ActionDto as the shared
 * state that carries each module's results to the next and to the caller. processModules executes
 * the before-hook modules, the action's own modules and the after-hook modules in that order. For
 * each one it checks isExecutable, injects @ModuleParam fields by reflection through
 * setModuleParams and convertParamObject, executes the module, and merges its return data and
 * messages into the dto. convertModuleAfterEvent then decides the next result type, path and
 * parameters, and the loop stops at the first result type other than "continue".
 * processOutputModule loads a single output module by id, injects its parameters the same way and
 * stores its return data under "output".
 */
package jp.telnezo.photon.module;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jp.telnezo.photon.annotation.DefaultParamSetting;
import jp.telnezo.photon.annotation.ModuleParam;
import jp.telnezo.photon.dao.DomaConfig;
import jp.telnezo.photon.dao.MetaObjectDao;
import jp.telnezo.photon.dao.MetaObjectDaoImpl;
import jp.telnezo.photon.dto.ActionDto;
import jp.telnezo.photon.exception.PhotonFrameworkException;
import jp.telnezo.photon.exception.PhotonModuleException;
import jp.telnezo.photon.exception.PhotonPageNotFoundException;
import jp.telnezo.photon.util.LogUtil;
import jp.telnezo.photon.util.MessageUtil;
import jp.telnezo.photon.util.ParamUtil;
import jp.telnezo.photon.util.StringUtil;

import org.seasar.doma.jdbc.tx.TransactionManager;

/**
 *  モジュールを実行する機能を提供する。
 *
 */
public class ModuleProcessor {
  /**
   *  モジュールを実行する。
   *  モジュールの実行に利用する引数はmoduleParamSettingをもとに
   *  モジュールのクラス変数をセットアップする。
   *
   *  @param dto アクションDTO
   *  @param fookMethodActions フックしたモジュールを設定したMap
   *  @return 実行結果を設定したActionDTO
   */
  public ActionDto processModules(
      ActionDto dto, Map<String, List<Map<String, Object>>> fookMethodActions)
      throws PhotonFrameworkException, PhotonModuleException, PhotonPageNotFoundException {
    // The order entries are added to this list is the execution order: before hooks, then the
    // action's modules, then after hooks.
    List<Map<String, Object>> actionModules = new ArrayList();;
    if (fookMethodActions.containsKey("before_process_modules")) {
      List<Map<String, Object>> fookModules =
          fookMethodActions.get("before_process_modules");
      actionModules.addAll(fookModules);
    }
    // The action's "modules" entry must be a non-null list, because addAll rejects null with a
    // NullPointerException.
    actionModules.addAll((List<Map<String, Object>>) dto.getAction().get("modules"));
    if (fookMethodActions.containsKey("after_process_modules")) {
      List<Map<String, Object>> fookModules =
          fookMethodActions.get("after_process_modules");
      actionModules.addAll(fookModules);
    }
    // Collecting every id first lets all module settings be fetched in a single repository call.
    List<String> moduleIdList = actionModules.stream()
        .map(s -> (String) s.get("module_id")).collect(Collectors.toList());
    Map<String, Object> moduleSettings =
        ModuleRepository.newInstance().getModuleSettings(moduleIdList);
    Map<String, Object> moduleSetting = null;
    PhotonModule module = null;
    ModuleResult moduleResult = null;
    Map<String, Object> convertedAfterEvent = null;
    String returnPrefix = null;
    for (Map<String, Object> actionModule :  actionModules) {

      // Precondition: every module_id has an entry in moduleSettings, since a null setting makes
      // the next line's lookup of "module_class" fail.
      moduleSetting = (Map<String, Object>) moduleSettings
          .get(actionModule.get("module_id"));

      module = ModuleFactory.get(moduleSetting.get("module_class"));
      ModuleContext context = new ModuleContext(dto, actionModule);
      // A skipped module gets no parameters and merges no result, so the dto keeps the result type
      // set by the previous module.
      if (!module.isExecutable(context, (Map<String, Object>) actionModule.get("params"))) {
        continue;
      }

      convertModuleParams(
          (Map<String, Object>) actionModule.get("params"), dto);

      // A parameter error is logged and rethrown, which aborts every module still left in the
      // chain.
      try {
        setModuleParams(
            module, (Map<String, Object>) actionModule.get("params"), dto);
      } catch (PhotonFrameworkException ex) {
        logger.error("モジュールパラメータセットエラー", ex);
        throw ex;
      }
      logger.info(String.format("[MODULE][%s:%s] start",
          StringUtil.defaultString(actionModule.get("module_id"), ""),
          StringUtil.defaultString(actionModule.get("name"), "")
      ));
      moduleResult = module.execute(context);
      logger.info(String.format("[MODULE][%s:%s] end",
          StringUtil.defaultString(actionModule.get("module_id"), ""),
          StringUtil.defaultString(actionModule.get("name"), "")
      ));
      // With the prefix "!extend", each returned key is merged into the top level of the dto. Any
      // other prefix, for example "user", stores the whole return map under that key. A missing
      // prefix stores it under "".
      returnPrefix = StringUtil.defaultString(actionModule.get("return_prefix"), "");
      switch (returnPrefix) {
        case SpecialReturnPrefix.EXTEND:
          dto.putAll(moduleResult.getReturnData());
          break;
        default:
          dto.put(returnPrefix, moduleResult.getReturnData());
          break;
      }

      // Runs after the return data has been placed in the dto, so message building sees this
      // module's results.
      MessageUtil.buildMessage(moduleResult.getMessages(), dto);
      dto.mergeMessages(moduleResult.getMessages());

      // The action module must have a non-null "after" map, because convertModuleAfterEvent calls
      // containsKey on it.
      convertedAfterEvent = convertModuleAfterEvent(
          (Map<String, Object>) actionModule.get("after"), moduleResult, dto);
      // String.valueOf turns a missing value into the text "null", which is not "continue", so the
      // loop below then stops.
      dto.setResultType(String.valueOf(convertedAfterEvent.get("result_type")));
      dto.setNextPath(String.valueOf(convertedAfterEvent.get("next_path")));
      dto.setAfterParams((Map<String, Object>) convertedAfterEvent.get("after_params"));
      // For a GET transition the parameters move into the path: "/list" with query q becomes
      // "/list?" + q, and after_params is cleared so they are not sent twice.
      if ("get".equals(convertedAfterEvent.getOrDefault("next_method", ""))) {
        String queryString = dto.getAfterParamQuery();
        dto.setNextPath(dto.getNextPath() + "?" + queryString);
        dto.setAfterParams(null);
      }

      // The dto returned to the caller holds the after-event state of the last module that was
      // executed.
      if (!dto.getResultType().equals("continue")) {
        break;
      }
    }

    return dto;
  }

  /**
   *  出力モジュールを実行する。
   *
   *  @param dto アクションDTO
   *  @return 実行結果を設定したActionDTO
   */

  public ActionDto processOutputModule(
      ActionDto dto) throws PhotonFrameworkException, PhotonModuleException, PhotonPageNotFoundException {
    MetaObjectDao dao = new MetaObjectDaoImpl();
    TransactionManager tm = DomaConfig.singleton().getTransactionManager();
    // Only the module lookup runs inside the required transaction; the module's execution happens
    // outside it.
    Map<String, Object> returnModule = tm.required(() ->
        dao.getModule((String) dto.getAction().get("output_module_id")));
    PhotonModule module = ModuleFactory.get(returnModule.get("module_class"));
    Map<String, Object> actionOutputParams =
        (Map<String, Object>) dto.getAction().get("output_module_params");
    convertModuleParams(actionOutputParams, dto);
    setModuleParams(module, actionOutputParams, dto);
    // The output module gets a context built from the dto alone, without an action-module entry.
    ModuleContext context = new ModuleContext(dto);
    // Stores the return data under "output", replacing any earlier value under that key.
    dto.put("output", module.execute(context).getReturnData());
    return dto;
  }

  protected void setModuleParams(
      PhotonModule module, Map<String, Object> moduleParamSettings, ActionDto dto)
  throws PhotonFrameworkException {
    Field[] fs = module.getClass().getDeclaredFields();
    for (Field f : fs) {
      ModuleParam param = f.getAnnotation(ModuleParam.class);
      if (param != null) {
        String fieldName = f.getName();
        String fieldNameSnake = ParamUtil.camelToSnake(fieldName);
        // In a parameter group, each field of the group's type reads the key "group.member", for
        // example searchCond.userName reads "search_cond.user_name". The group object is fetched
        // through the module's getter and must already be non-null.
        if (param.paramGroup()) {
          Field[] paramFs = f.getType().getDeclaredFields();
          for ( Field pF : paramFs) {
            String paramFieldName = pF.getName();
            String paramValueName = fieldNameSnake + '.' + ParamUtil.camelToSnake(paramFieldName);
            DefaultParamSetting defSetting = pF.getAnnotation(DefaultParamSetting.class);
            Object setting = moduleParamSettings.get(paramValueName);
            // When a member has neither a setting nor a default, it keeps whatever value the group
            // object already holds.
            if ( setting != null || defSetting != null) {

              String trasferType = setting != null ?
                  StringUtil.defaultString(((Map<String, Object>) setting).get("transfer_type"), "") :
                  defSetting.transferType();
              Object transferVal = setting != null ? ((Map<String, Object>) setting).get("transfer_val") :
                  defSetting.transferVal();
              Object obj = ParamUtil.getParamValueByType(trasferType, transferVal, dto);
              // A null or empty-string value is never set, so the field keeps its initialized
              // value.
              if (obj != null && !"".equals(obj)) {
                Object fieldValue = convertParamObject(obj,pF);
                try {
                  String getterMethodName = ParamUtil.getGetterName(fieldName);
                  // getMethod finds public methods only, so the getter and setter must be public
                  // and match the field type exactly.
                  Method getterMethod = module.getClass().getMethod(getterMethodName);
                  Object paramValue = getterMethod.invoke(module);
                  String setterMethodName = ParamUtil.getSetterName(paramFieldName);
                  Method setterMethod = paramValue.getClass().getMethod(setterMethodName, pF.getType());
                  setterMethod.invoke(paramValue,fieldValue);
                } catch(Exception ex) {
                  logger.error("モジュールパラメータグループコンバートエラー", ex);
                  throw new PhotonFrameworkException("Type of parameter or name is failed.", ex);
                }
              }
            }
          }
        } else {
          DefaultParamSetting defSetting = f.getAnnotation(DefaultParamSetting.class);
          Object setting = moduleParamSettings.get(fieldNameSnake);
          // Non-group fields use the same resolution as group members, with the required check
          // applied on top.
          if ( setting != null || defSetting != null) {
            String trasferType = setting != null ?
                StringUtil.defaultString(((Map<String, Object>) setting).get("transfer_type"), "") :
                defSetting.transferType();
            Object transferVal = setting != null ? ((Map<String, Object>) setting).get("transfer_val") :
                defSetting.transferVal();
            Object obj = ParamUtil.getParamValueByType(trasferType, transferVal, dto);
            if (obj != null && !"".equals(obj)) {
              Object fieldValue = convertParamObject(obj,f);

              try {
                String setterMethodName = ParamUtil.getSetterName(fieldName);
                Method setterMethod = module.getClass().getMethod(setterMethodName, f.getType());
                setterMethod.invoke(module, fieldValue);
              } catch(Exception ex) {
                logger.error("モジュールパラメータコンバートエラー", ex);
                throw new PhotonFrameworkException("Type of parameter or name is failed.", ex);
              }
            } else {
              // A required field fails both when its value resolves to null or "" and, in the
              // branch below, when it has no setting and no default at all.
              if (param.required()) {
                throw new PhotonFrameworkException(
                    "Required parameter is not found." +
                        module.getClass().getName() + ":" + fieldName, null);
              }
            }
          } else if (param.required()) {
            throw new PhotonFrameworkException(
                "Required parameter is not found." +
                    module.getClass().getName() + ":" + fieldName, null);
          }
        }
      }
    }
  }

  /**
   * Converts a resolved value to the field's declared type by its type name. For int, "1,000"
   * fails because commas are kept, while Integer accepts it as 1000. For boolean, any text other
   * than "true" in any case becomes false. An empty string fails for int, Integer and BigDecimal,
   * and the error is wrapped.
   */
  private Object convertParamObject( Object obj, Field f ) throws PhotonFrameworkException {
    Object fieldValue;
    Class clazz = f.getType();
    try {
      switch (clazz.getName()) {
        case "int":
          return Integer.valueOf(StringUtil.defaultString(obj, ""));
        case "java.lang.Integer":
          return Integer.valueOf(StringUtil.defaultString(obj, "").replace(",",""));
        case "boolean":
          return Boolean.valueOf(StringUtil.defaultString(obj, ""));
        case "java.math.BigDecimal":
          return new BigDecimal(StringUtil.defaultString(obj, "").replace(",",""));
        default:
          break;
      }
    } catch(Exception ex) {
      throw new PhotonFrameworkException(
          "Converting domain object is failed.:" + clazz.getName() + ":" + f.getName() + ":" +obj, ex);
    }
    // Types under java.lang and java.util, java.lang arrays and byte arrays are passed through
    // unchanged. Any other type is built through its static valueOf, chosen by whether the value
    // is a List or a Map.
    fieldValue = obj;
    // Domain objects are built through their static valueOf(List) or valueOf(Map)
    if (!clazz.getName().startsWith("java.lang.")
        && !clazz.getName().startsWith("java.util.")
        && !clazz.getName().startsWith("[Ljava.lang.")
        && !clazz.getName().startsWith("[B")
    ) {
      try {
        Method valueOfMethod = null;
        if (obj instanceof  List) {
          valueOfMethod = f.getType().getMethod("valueOf", List.class);
        } else {
          valueOfMethod = f.getType().getMethod("valueOf", Map.class);
        }
        fieldValue = valueOfMethod.invoke(null,  obj );
      } catch(Exception ex) {
        throw new PhotonFrameworkException(
            "Converting domain object is failed.:" + clazz.getName() + ":" + f.getName(), ex);
      }
    }
    return fieldValue;
  }

  /**
   * Returns a new map from each key to its resolved value; the input map is not modified. Each
   * setting value must be a map, and a missing transfer_type is treated as "".
   */
  protected Map<String, Object> convertModuleParams(
      Map<String, Object> moduleParamSettings, ActionDto dto) {
    Map<String, Object> convertedParams = new HashMap<>();
    for (Map.Entry<String, Object> moduleParamSetting : moduleParamSettings.entrySet()) {
      convertedParams.put(
          moduleParamSetting.getKey(),
          ParamUtil.getParamValueByType(
              StringUtil.defaultString(
                  ((Map<String, Object>) moduleParamSetting.getValue()).get("transfer_type"),""),
              ((Map<String, Object>) moduleParamSetting.getValue()).get("transfer_val"),
              dto
          ));
    }
    return convertedParams;
  }

  /**
   * When the after settings contain the module's result code, those settings decide the result
   * type, path, method and parameters. Otherwise the module's own result type and path are used,
   * along with the "after_params" entry of its return data. Parameter values are normalized to
   * String arrays.
   */
  protected Map<String, Object> convertModuleAfterEvent(
      Map<String, Object> moduleAfterEventSettings, ModuleResult result, ActionDto dto) {
    Map<String, Object> params;
    Map<String, String[]> convertedParams;
    Map<String, Object> convertedResult =  new HashMap<>();
    if (moduleAfterEventSettings.containsKey(result.getResultCode())) {
      Map<String, Object> afterSetting =
          (Map<String, Object>) moduleAfterEventSettings.get(result.getResultCode());
      convertedResult.put("result_type", (String) afterSetting.get("result_type"));
      convertedResult.put("next_path", (String) afterSetting.get("next_path"));
      // next_method is set only in this branch, so in the fallback branch processModules reads it
      // as "".
      convertedResult.put("next_method", (String) afterSetting.get("next_method"));
      if (afterSetting.containsKey("params")) {
        params = convertModuleParams(
            (Map<String, Object>) afterSetting.get("params"), dto);
        convertedParams = new HashMap<>();
        for (Map.Entry<String, Object> e : params.entrySet()) {
          // In this branch a null value becomes the four-letter string "null". In the fallback
          // branch it becomes a null element.
          if (e.getValue() == null) {
            convertedParams.put(e.getKey(), new String[]{String.valueOf(e.getValue())});
            continue;
          }
          Class clazz = e.getValue().getClass();
          // An array value must be a String[]; any other array type fails this cast.
          if (clazz.isArray()) {
            convertedParams.put(e.getKey(), (String[])e.getValue() );
          } else {
            convertedParams.put(e.getKey(), new String[]{String.valueOf(e.getValue())});
          }
        }
        convertedResult.put("after_params", convertedParams);
      } else {
        convertedResult.put("after_params", null);
      }
    } else {
      convertedResult.put("result_type", result.getResultType());
      convertedResult.put("next_path", result.getNextPath());
      Map<String, Object> afterParams = (Map<String, Object>) result.getReturnData().get("after_params");
      if ( afterParams != null) {
        convertedParams = new HashMap<>();
        for (Map.Entry<String, Object> e : afterParams.entrySet()) {
          if (e.getValue() == null) {
            convertedParams.put(e.getKey(), new String[]{null});
            continue;
          }
          // File arrays are not passed on; each one becomes a single null entry.
          if (e.getValue() instanceof File[]) {
            convertedParams.put(e.getKey(), new String[]{null});
            continue;
          }
          Class clazz = e.getValue().getClass();
          if (clazz.isArray()) {
            convertedParams.put(e.getKey(), (String[])e.getValue() );
          } else {
            convertedParams.put(e.getKey(), new String[]{String.valueOf(e.getValue())});
          }

        }
        convertedResult.put("after_params", convertedParams);
      } else {
        convertedResult.put("after_params", null);
      }
    }
    return convertedResult;
  }

  /**
   *  ロガー。
   */
  protected final LogUtil logger = new LogUtil(ModuleProcessor.class);

  /**
   * Holds the reserved return_prefix values that processModules checks before it stores a module's
   * return data.
   */
  public static final class SpecialReturnPrefix {
    /**
     *  モジュールの返却値をDTOに展開するモードを表すprefix。
     */
    public static final String EXTEND = "!extend";
  }
}
