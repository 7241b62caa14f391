/*
 * Mutable holder for one message stored in the DTO: its id, the built text, the module's return
 * prefix, the target form field and its parameters. Each field starts null, and the setters store
 * values without checks.
 */
package jp.telnezo.photon.message;

import java.util.Map;

/**
 * DTO に格納するメッセージ
 */
public class ActionDtoMessage {

    /** メッセージID(common.mesg のキー) */
    private String messageId;

    /** メッセージ本文(MessageUtil が組み立てる) */
    private String message;

    /** モジュールの return_prefix */
    private String returnPrefix;

    /** 対象のフォームフィールド */
    private String formFieldCd;

    /** メッセージパラメータ {名前:{type,val}} */
    private Map<String, Object> params;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getReturnPrefix() {
        return returnPrefix;
    }

    public void setReturnPrefix(String returnPrefix) {
        this.returnPrefix = returnPrefix;
    }

    public String getFormFieldCd() {
        return formFieldCd;
    }

    public void setFormFieldCd(String formFieldCd) {
        this.formFieldCd = formFieldCd;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * The map itself is stored, not copied, so later changes by the caller show through getParams.
     */
    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
