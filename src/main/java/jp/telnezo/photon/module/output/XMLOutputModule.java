/*
 * Turns a list held in the DTO's data map into an XML response. execute finds the map named by
 * resultMapKey, takes its entry at resultListKey, serializes that entry to JSON, and names the
 * root element after the last path segment of "_init.url". outputXml then strips the JSON array's
 * outer brackets, splits the text into one string per object and builds one Result element for
 * each. It wraps them with a success ResultStatus and stores the UTF-8 bytes, their length and the
 * content type in the return data. The XML comes from plain string splitting of the JSON text
 * rather than from a parser, so the JSON's exact layout decides the output.
 */
package jp.telnezo.photon.module.output;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Map;

import jp.telnezo.photon.annotation.ModuleParam;
import jp.telnezo.photon.annotation.ModuleVersion;
import jp.telnezo.photon.exception.PhotonModuleException;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;
import jp.telnezo.photon.util.JsonUtil;

/**
 * 指定したMapをXMLを出力します。
 */
@ModuleVersion("1.0.0")
public class XMLOutputModule implements PhotonModule {

    /** エンコード. */
    final static String ENCODE = "UTF-8";

    /** 取得先のMap名 */
    @ModuleParam(required = false)
    private String resultMapKey;

    /** 取得先のList名 */
    @ModuleParam(required = false)
    private String resultListKey;

    /**
     * 取得先のMap名
     */
    public String getResultMapKey() {
        return resultMapKey;
    }

    /**
     * 取得先のMap名
     */
    public void setResultMapKey(String resultMapKey) {
        this.resultMapKey = resultMapKey;
    }

    /**
     * 取得先のList名
     */
    public String getResultListKey() {
        return resultListKey;
    }

    /**
     * 取得先のList名
     */
    public void setResultListKey(String resultListKey) {
        this.resultListKey = resultListKey;
    }

    /**
     * The entry at resultMapKey is cast unchecked to Map<String, Object>. Both keys are optional
     * module params, but this method reads both of them.
     */
    @SuppressWarnings("unchecked")
    @Override
    public ModuleResult execute(ModuleContext context) throws PhotonModuleException {
        ModuleResult result = new ModuleResult();
        // 対象のListをJSON文字列に変換
        String listJson = JsonUtil.mapToJson(((Map<String, Object>) context.getDto().getDataMap().get(resultMapKey))
                .get(resultListKey));
        try {
            String requestURL = context.getDto().getParams().get("_init.url");
            String apiName = new String();
            // The root name is the text after the last slash. For example, "/app/api/items" gives
            // "items", and "/app/api/" gives an empty name. A URL without a slash also gives an
            // empty name.
            if (requestURL.lastIndexOf("/") != -1 && (requestURL.lastIndexOf("/") != requestURL.length())) {
                apiName = requestURL.substring(requestURL.lastIndexOf("/") + 1);
            } else {
                // 空文字を入れる
                apiName = "";
            }

            // XMLの作成
            outputXml(apiName, result, listJson);
            // 処理結果を返す
            return result;
        } catch (PhotonModuleException ex) {
            // Rewraps the failure from outputXml in a new PhotonModuleException with a fixed
            // message, keeping the original as its cause.
            throw new PhotonModuleException(" putオペレーションがこのマップでサポートされない場合のエラー", ex);
        }
    }

    /**
     * XMLの作成
     * 
     * @param String
     *            apiName apiName
     * @param ModuleResult
     *            result 処理結果
     * @param String
     *            listJson Json情報
     * @throws PhotonModuleException
     *             例外
     */
    private void outputXml(String apiName, ModuleResult result, String listJson) throws PhotonModuleException {
        // The error list passed on is always empty, so the status block always takes its success
        // branch. The catch turns the checked UnsupportedEncodingException from getBytes(String)
        // into the module's own exception.
        try {
            // エラーメッセージ(空)を作成
            String[] errorMsg = new String[0];

            // XML文字列を作成
            String xmlResultStatusData = makeResultStatus(errorMsg);

            // 引数のJSONを編集、分割
            String[] individualMap = deleteBracketArray(listJson);

            // 分割したJSONからすべてのresultタグを作成
            String xmlResultData = makeResult(individualMap);

            // XML文字列の作成
            String resultXml = makeXml(apiName, individualMap, xmlResultStatusData, xmlResultData);

            // 出力
            result.getReturnData().put("input_stream", new ByteArrayInputStream(resultXml.getBytes(ENCODE)));
            // The length is the UTF-8 byte count, so it matches the stream rather than the
            // character count. For example, one Japanese character counts as 3 bytes.
            result.getReturnData().put("content_length", resultXml.getBytes(Charset.forName(ENCODE)).length);
            result.getReturnData().put("content_type", "application/xml; charset=" + ENCODE);
        } catch (UnsupportedEncodingException ex) {
            throw new PhotonModuleException(" putオペレーションがこのマップでサポートされない場合のエラー", ex);
        }
    }

    /**
     * XML文字列の作成
     * 
     * @param String
     *            apiName apiName
     * @param String[]
     *            individualDataMap 返却データ
     * @param String
     *            resultStatusString ステータス
     * @param String
     *            resultString 値
     * @return String makexml Xml
     */
    private String makeXml(String apiName, String[] individualDataMap, String resultStatusString, String resultString) {
        // XML文字列の作成
        StringBuffer tempXmlBuffer = new StringBuffer();
        // The output order is fixed: declaration, root element named apiName, then ResultSet.
        // TotalResult is the number of object pieces, so three JSON objects give TotalResult='3'.
        // Status and results follow inside ResultSet.
        tempXmlBuffer = tempXmlBuffer.append("<?xml version='1.0' encoding='" + ENCODE + "'?>");
        tempXmlBuffer = tempXmlBuffer.append("<" + apiName + " version='1.0'>");
        tempXmlBuffer = tempXmlBuffer.append("<ResultSet TotalResult='" + individualDataMap.length + "'>");
        tempXmlBuffer = tempXmlBuffer.append(resultStatusString);
        tempXmlBuffer = tempXmlBuffer.append(resultString);
        tempXmlBuffer = tempXmlBuffer.append("</ResultSet>");
        tempXmlBuffer = tempXmlBuffer.append("</" + apiName + ">");
        return tempXmlBuffer.toString();
    }

    /**
     * XML文字列のResultStatusの作成
     * 
     * @param String[]
     *            errorMsgMap エラーメッセージ
     * @return String makeResultStatus ResultStatus
     */
    private String makeResultStatus(String[] errorMsgMap) {
        // MSGの作成
        StringBuffer xmlStatusStBuffer = new StringBuffer();
        // A non-null empty array gives "success" plus one empty Error No='1' entry. Any other
        // array gives "error" plus one Error entry per message.
        xmlStatusStBuffer = xmlStatusStBuffer.append("<ResultStatus>");
        if (errorMsgMap != null && errorMsgMap.length == 0) {
            xmlStatusStBuffer = xmlStatusStBuffer.append("<UpdStatus>success</UpdStatus>");
            xmlStatusStBuffer = xmlStatusStBuffer.append("<Error No='" + "1" + "'>");
            xmlStatusStBuffer = xmlStatusStBuffer.append("<Code></Code>");
            xmlStatusStBuffer = xmlStatusStBuffer.append("<Message></Message>");
            xmlStatusStBuffer = xmlStatusStBuffer.append("</Error>");

        } else {
            xmlStatusStBuffer = xmlStatusStBuffer.append("<UpdStatus>error</UpdStatus>");
            for (int errorIndividualCnt = 0; errorIndividualCnt < errorMsgMap.length; errorIndividualCnt++) {
                xmlStatusStBuffer = xmlStatusStBuffer.append("<Error No='" + errorIndividualCnt + +1 + "'>");
                xmlStatusStBuffer = xmlStatusStBuffer.append("<Code></Code>");
                xmlStatusStBuffer = xmlStatusStBuffer
                        .append("<Message>" + errorMsgMap[errorIndividualCnt] + "</Message>");
                xmlStatusStBuffer = xmlStatusStBuffer.append("</Error>");
            }
        }
        xmlStatusStBuffer = xmlStatusStBuffer.append("</ResultStatus>");
        return xmlStatusStBuffer.toString();
    }

    /**
     * XMLのResult部分の作成
     * 
     * @param String[]
     *            individualMap JSON文字列の分割
     * @return String makeResult 値
     */
    private String makeResult(String[] individualMap) {
        // Each key/value piece starts where a comma is directly followed by a quote. For example,
        // "a":1,"b":"x" splits into "a":1 and b":"x". The split consumes the leading quote of
        // every key after the first.
        String JSON_DELIMITER = ",\"";

        // 宣言
        String[] jsonMap = null;
        // Result numbers are 1-based: piece index 0 becomes Result No='1'.
        StringBuffer xmlDataStBuffer = new StringBuffer();

        // すべてのResultとIDの連結
        for (int individualCnt = 0; individualCnt < individualMap.length; individualCnt++) {
            // カンマ区切りでIDValueMapを作成
            jsonMap = individualMap[individualCnt].split(JSON_DELIMITER);
            // 個別IDの連結
            xmlDataStBuffer.append(makeXmlFormat((individualCnt + 1), jsonMap));
        }

        // すべてのResultを文字列にして返す
        return xmlDataStBuffer.toString();
    }

    /**
     * [{と}]の削除
     * 
     * @param String
     *            bracketSt 返信分
     * @return String[] bracketMap [{と}]の削除
     */
    private String[] deleteBracketArray(String bracketSt) {
        // 始まりの[{
        String JSON_BEGIN = "[{";
        // 終わりの}]
        String JSON_END = "}]";
        // レコード数分でのIDと値を分割
        String JSON_BETWEEN = "\\},\\{";
        // The method returns this empty array unless the text starts with "[{" and ends with "}]".
        // So "[]" or a non-array value gives no Result elements and TotalResult='0'.
        String[] bracketMap = new String[0];

        // XMLの格好に編集
        if (bracketSt.indexOf(JSON_BEGIN) == 0 && bracketSt.length() >= JSON_END.length()
                && bracketSt.lastIndexOf(JSON_END) == (bracketSt.length() - JSON_END.length())) {
            // 始まりの[{の削除
            bracketSt = bracketSt.substring(JSON_BEGIN.length());
            // 終わりの}]の削除
            bracketSt = bracketSt.substring(0, (bracketSt.length() - JSON_END.length()));
            // The regex matches the literal "},{" between objects. For example, [{"a":1},{"a":2}]
            // becomes "a":1 and "a":2.
            bracketMap = bracketSt.split(JSON_BETWEEN);
        }
        return bracketMap;
    }

    /**
     * XML文字列のResultの作成
     * 
     * @param int
     *            dataNum 件数
     * @param String[]
     *            idValueMap idValueMap
     * @return String makeXmlFormat Result
     */
    /*
     * IDにCDATAタグを優先で付与する。CDATAタグなしではXMLが不正な文字でエラーになる
     */
    private String makeXmlFormat(int dataNum, String[] idValueMap) {
        String KEY_DATA_SPLIT = ":";
        String QUOTATION_MARKS = "\"";

        // An id containing any of these characters is not used as a tag name. Instead the whole
        // element, tags included, goes into one CDATA section, so it ends up as text rather than
        // as a child element.
        String[] ID_INDEXOF_CDATA_ALL = { "<", ">", "&", "'", "\"", "?", "!", "#", "$", "%", "(", ")", ";", ":", "[", "]", "/" };

        // Ids starting with a digit get the same whole-element CDATA wrapping.
        String[] ID_STARTSWITH_CDATA_ALL = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "0" };

        // Only these two characters cause the value alone to be wrapped in CDATA. Other characters
        // in a value, such as ">", are written as they are.
        String[] VALUE_INDEXOF_CDATA_VALUE = { "<", "&" };

        StringBuffer returnStBuffer = new StringBuffer();
        StringBuffer xmlId = new StringBuffer();
        StringBuffer xmlValue = new StringBuffer();
        // idNumは特殊記号の判定、idNum2は数字始まりの判定、valueNumは値の判定に使用
        int idNum = 0;
        int idNum2 = 0;
        int valueNum = 0;

        // The three loop counters are declared outside their loops. After a loop, a counter equal
        // to its array's length means no match occurred, because a match exits early through
        // break.
        returnStBuffer.append("<Result No='" + dataNum + "'>");
        // A piece with no colon is skipped entirely and adds nothing to the Result.
        for (int mapIndex = 0; mapIndex < idValueMap.length; mapIndex++) {
            // : が含まれているかの判定。
            if (idValueMap[mapIndex].indexOf(KEY_DATA_SPLIT) != -1) {
                // : 通常の値
                xmlId = new StringBuffer(idValueMap[mapIndex].substring(0, idValueMap[mapIndex].indexOf(KEY_DATA_SPLIT)).trim());
                xmlValue = new StringBuffer(idValueMap[mapIndex].substring(idValueMap[mapIndex].indexOf(KEY_DATA_SPLIT)
                        + KEY_DATA_SPLIT.length()));

                // 前後のダブルクォーテーションを除去する。
                if (xmlId.indexOf(QUOTATION_MARKS) == 0
                        && xmlId.length() >= QUOTATION_MARKS.length()
                        && xmlId.lastIndexOf(QUOTATION_MARKS) == (xmlId.length() - QUOTATION_MARKS
                                .length())) {
                    // This branch handles a quoted first key, turning "a" into a.
                    xmlId = new StringBuffer(xmlId.toString().substring(QUOTATION_MARKS.length()));
                    xmlId = new StringBuffer(xmlId.substring(0, (xmlId.length() - QUOTATION_MARKS
                            .length())));
                } else if (xmlId.length() >= QUOTATION_MARKS.length()
                        && xmlId.lastIndexOf(QUOTATION_MARKS) == (xmlId.length() - QUOTATION_MARKS
                                .length())) {
                    // This branch handles a later key whose leading quote was consumed by the
                    // split, turning b" into b.
                    xmlId = new StringBuffer(xmlId.substring(0, (xmlId.length() - QUOTATION_MARKS
                            .length())));
                }
                // Quotes are removed from a value only when it both starts and ends with one.
                // Values such as 1 or true stay as they are.
                if (xmlValue.indexOf(QUOTATION_MARKS) == 0
                        && xmlValue.length() >= QUOTATION_MARKS.length()
                        && xmlValue.lastIndexOf(QUOTATION_MARKS) == (xmlValue.length() - QUOTATION_MARKS
                                .length())) {
                    xmlValue = new StringBuffer(xmlValue.toString().substring(QUOTATION_MARKS.length()));
                    xmlValue = new StringBuffer(xmlValue.substring(0, (xmlValue.length() - QUOTATION_MARKS
                            .length())));
                }
                // idに"<"等の特殊記号を含む場合はCDATAでidを囲う。
                for (idNum = 0; idNum < ID_INDEXOF_CDATA_ALL.length; idNum++) {
                    // The first special character found decides the form. For example, id a/b with
                    // value v gives <![CDATA[<a/b>v</a/b>]]>, and the loop stops there.
                    if (xmlId != null && xmlId.toString().indexOf(ID_INDEXOF_CDATA_ALL[idNum]) != -1) {
                        returnStBuffer.append("<![CDATA[<" + xmlId + ">" + xmlValue + "</" + xmlId + ">]]>");
                        break;
                    }
                }
                // The digit check runs only when no special character matched; otherwise a CDATA
                // element was already appended.
                if (idNum == ID_INDEXOF_CDATA_ALL.length) {
                    // idが数字始まりの場合はCDATAでidを囲う。
                    for (idNum2 = 0; idNum2 < ID_STARTSWITH_CDATA_ALL.length; idNum2++) {
                        if (xmlId != null
                                && xmlId.toString().startsWith(ID_STARTSWITH_CDATA_ALL[idNum2])) {
                            // For example, id 1st with value v gives <![CDATA[<1st>v</1st>]]>.
                            returnStBuffer.append("<![CDATA[<" + xmlId + ">" + xmlValue + "</" + xmlId + ">]]>");
                            break;
                        }
                    }
                    // XMLでエラーになる特殊記号を含むvalueにCDATAタグをつける
                    if (idNum2 == ID_STARTSWITH_CDATA_ALL.length) {
                        for (valueNum = 0; valueNum < VALUE_INDEXOF_CDATA_VALUE.length; valueNum++) {
                            // An empty value is never wrapped in CDATA and falls through to the
                            // plain form, giving <id></id>.
                            if (xmlValue != null && !"".equals(xmlValue.toString())
                                    && xmlValue.toString().indexOf(VALUE_INDEXOF_CDATA_VALUE[valueNum]) != -1) {
                                // For example, "note":"a<b" gives <note><![CDATA[a<b]]></note>.
                                returnStBuffer.append("<" + xmlId + ">" + "<![CDATA[" + xmlValue + "]]>" + "</" + xmlId + ">");
                                break;
                            }
                        }
                        // CDATAをつけない文字列の場合
                        if (valueNum == VALUE_INDEXOF_CDATA_VALUE.length) {
                            // For example, "name":"Bob" gives <name>Bob</name>.
                            returnStBuffer.append("<" + xmlId + ">" + xmlValue + "</" + xmlId + ">");
                        }
                    }
                }
            }
        }
        // 個別Result終了
        returnStBuffer.append("</Result>");
        // Each call returns one complete Result element whose children follow the order of the
        // pieces.
        return returnStBuffer.toString();
    }
}
