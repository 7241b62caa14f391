/*
 * Turns the configured message entries into ActionDtoMessage objects grouped by message type,
 * resolving each entry's type, id and form field through ParamUtil against the request DTO.
 * Message parameters of type "local" are rewritten into static parameters whose value comes from
 * the entry's own local_params map, while other parameters pass through as given. The grouped map
 * becomes the result's messages and the result code is always "add". When useSession is 1 the same
 * map is also stored in the HTTP session. Finally the "after" entry for "add", if present,
 * supplies after_params, the next path and the result type.
 */
package jp.telnezo.photon.module.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import jp.telnezo.photon.annotation.DefaultParamSetting;
import jp.telnezo.photon.annotation.ModuleParam;
import jp.telnezo.photon.annotation.ModuleVersion;
import jp.telnezo.photon.dto.ActionDto;
import jp.telnezo.photon.message.ActionDtoMessage;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;
import jp.telnezo.photon.util.ParamUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * メッセージ設定（メッセージをDTOに返却に設定）<br>
 *
 *
 */

@ModuleVersion("1.0.0")
public class AddMessageModule implements PhotonModule {

    /**
     * Each entry is read for the keys message_type, message_id, form_field_cd, message_params and
     * local_params; message_params holds a "type" and a "val" map of named parameter definitions.
     */
    @ModuleParam(required = true)
    private List<Map<String, Object>> addMessages;

    @ModuleParam(required = false)
    private Map<String, Object> after;

    /**
     * Only the value 1 stores the messages in the session; the default setting transfers the
     * static value 0.
     */
    @ModuleParam(required = false)
    @DefaultParamSetting(transferType = "static", transferVal = "0")
    private int useSession;

    @ModuleParam(required = false)
    private String appId;

    @ModuleParam(required = false)
    private String tenantId;

    /**
     * First part of the session attribute name built in execute.
     */
    private static final String messages = "messages";

    @Override
    public ModuleResult execute(ModuleContext context) {
        ActionDto dto = context.getDto();
        ModuleResult result = new ModuleResult();

        Map<String, Object> actionModule = context.getActionModule();
        String returnPrefix = (String) actionModule.get("return_prefix");

        Map<String, Object> returnMessages = new HashMap<>();
        for (Map<String, Object> message : addMessages) {
            String messageType = ParamUtil.getParamStrValueByType(
                    message.get("message_type"), dto);
            // Entries with the same resolved type share one list in configuration order, so two
            // "error" entries and one "info" entry give an "error" list of two messages and an
            // "info" list of one.
            List<ActionDtoMessage> list = (List<ActionDtoMessage>) returnMessages.get(messageType);
            if (list == null) {
                list = new ArrayList<>();
            }
            ActionDtoMessage adm = new ActionDtoMessage();

            String messageId = ParamUtil.getParamStrValueByType(
                    message.get("message_id"), dto);
            String formFieldCd = ParamUtil.getParamStrValueByType(
                    message.get("form_field_cd"), dto);
            Map<String, Object> messageParams = (Map<String, Object>) message.get("message_params");

            if (messageParams != null) {
                String messageParamType = (String) messageParams.get("type");
                Map<String, Object> messageParamVal = (Map<String, Object>) messageParams.get("val");
                // Parameters are set only when both a non-empty type and the val map are present;
                // otherwise the message carries no parameters.
                if (!StringUtils.isEmpty(messageParamType) && messageParamVal != null) {
                    Map<String, Object> setParams = new HashMap<>();
                    for (Map.Entry<String, Object> e: messageParamVal.entrySet()) {
                        String key = e.getKey();
                        Map<String, Object> mp = (Map<String, Object>) e.getValue();
                        String paramType = (String) mp.get("type");
                        String paramVal = (String) mp.get("val");
                        // A local parameter names a key in local_params:
                        // {"type":"local","val":"name"} with local_params {"name":"abc"} becomes
                        // {"type":"static","val":"abc"}.
                        if ("local".equals(paramType)) {
                            Map<String, Object> localParam = (Map<String, Object>) message.get("local_params");
                            Map<String, Object> setParamItem = new HashMap<String, Object>() {
                                {
                                    put("type", "static");
                                    put("val", localParam.get(paramVal));
                                }
                            };
                            setParams.put(key, setParamItem);
                            continue;
                        }
                        // Non-local definitions are stored as the same map object, not as a copy.
                        setParams.put(key, mp);
                    }
                    adm.setParams(setParams);
                }
            }

            // Every message carries the action module's return_prefix, which may be null.
            adm.setReturnPrefix(returnPrefix);
            adm.setMessageId(messageId);
            if (!StringUtils.isEmpty(formFieldCd)) {
                adm.setFormFieldCd(formFieldCd);
            }

            list.add(adm);

            // Putting the list back is needed because a freshly created list is not yet in the
            // map.
            returnMessages.put(messageType, list);
        }

        result.setMessages(returnMessages);
        result.setResultCode("add");

        if (useSession == 1) {
            HttpSession session = context.getDto().getSession();
            // The key has the form messages-<tenantId>-<appId>, for example messages-t1-a1; a null
            // id appears in it as the text "null".
            session.setAttribute(messages + "-"
                                + getTenantId() + "-"
                                + getAppId(), returnMessages);
        }

        if (after != null) {
            // Because the result code is fixed, only the "add" entry of after is ever consulted.
            Map<String, Object> mp = (Map<String, Object>) after.get(result.getResultCode());
            if (mp != null) {
                result.getReturnData().put("after_params",  mp.get("params"));
                result.setNextPath((String) mp.get("next_path"));
                result.setResultType((String) mp.get("result_type"));
            }
        }

        return result;
    }

    public List<Map<String, Object>> getAddMessages() {
        return addMessages;
    }

    public void setAddMessages(List<Map<String, Object>> addMessages) {
        this.addMessages = addMessages;
    }

    public Map<String, Object> getAfter() {
        return after;
    }

    public void setAfter(Map<String, Object> after) {
        this.after = after;
    }

    public int getUseSession() {
        return useSession;
    }

    public void setUseSession(int useSession) {
        this.useSession = useSession;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
