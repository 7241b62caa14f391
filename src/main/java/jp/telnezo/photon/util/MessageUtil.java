/*
 * Fills in the text of each ActionDtoMessage in a map whose values are lists of messages. The
 * message ID selects a format from the DTO, and each {name} in that format is replaced by the
 * resolved value of the matching parameter.
 */
package jp.telnezo.photon.util;

import java.util.List;
import java.util.Map;

import jp.telnezo.photon.dto.ActionDto;
import jp.telnezo.photon.message.ActionDtoMessage;

/**
 * メッセージ本文を組み立てる。
 * 本文は DTO の common.mesg.&lt;メッセージID&gt;.format(システム設定 mesg)で、{名前} をパラメータの値で置き換える。
 * 本文が無いときはメッセージIDをそのまま使う。
 */
public class MessageUtil {

    private MessageUtil() {
    }

    /**
     * @param messages 種別 → ActionDtoMessage のリスト
     * @param dto アクションDTO
     */
    @SuppressWarnings("unchecked")
    public static void buildMessage(Map<String, Object> messages, ActionDto dto) {
        if (messages == null) {
            return;
        }
        // Values that aren't lists, and items that aren't ActionDtoMessage, are skipped without
        // error.
        for (Object list : messages.values()) {
            if (!(list instanceof List)) {
                continue;
            }
            for (Object item : (List<Object>) list) {
                // A message that already has text is left unchanged, so calling this again only
                // fills new messages.
                if (!(item instanceof ActionDtoMessage) || ((ActionDtoMessage) item).getMessage() != null) {
                    continue;
                }
                ActionDtoMessage message = (ActionDtoMessage) item;
                String id = StringUtil.defaultString(message.getMessageId(), "");
                // When no format is found, the ID itself becomes the text, and a null ID gives the
                // empty string.
                String text = StringUtil.defaultString(dto.get("common.mesg." + id + ".format"), id);
                if (message.getParams() != null) {
                    for (Map.Entry<String, Object> param : message.getParams().entrySet()) {
                        // With format "{field}は必須です" and a field parameter of {type:"static",
                        // val:"氏名"}, the text becomes 氏名は必須です. Replacements run in the parameter
                        // map's order, and a value that resolves to null replaces its placeholder
                        // with an empty string.
                        text = text.replace("{" + param.getKey() + "}",
                                StringUtil.defaultString(ParamUtil.getParamStrValueByType(param.getValue(), dto), ""));
                    }
                }
                message.setMessage(text);
            }
        }
    }
}
