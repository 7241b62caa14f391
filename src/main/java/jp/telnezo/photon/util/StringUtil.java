/*
 * Static helpers for strings. They turn null into blank, join lists, split and left-pad text by
 * encoded byte length, and widen half-width characters using the CharacterConst tables. They also
 * parse values into Integer, Double, BigDecimal or java.sql.Date with fallbacks, convert between
 * snake and camel case, escape text for regex or JSON, strip a leading BOM and fill template
 * placeholders. The class has no fields, so no call depends on another. Some overloads only
 * delegate: toInteger(Object) to toInteger(Object, 0), defaultString(Object) to
 * defaultString(Object, null), and both getDecodString overloads to the ActionDto version, which
 * writes values through nullStringToBlank.
 */
package jp.telnezo.photon.util;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.telnezo.photon.dto.ActionDto;
import jp.telnezo.photon.model.CharacterConst;
import jp.telnezo.photon.module.ModuleContext;

import org.apache.commons.lang3.StringUtils;

/**
 * 文字列に関するUtil(Logic非依存)のクラスです。
 */
public class StringUtil {

    /**
     * nullの場合は空文字を返し、それ以外の場合は引数の文字列をそのまま返します。
     * @param str String 対象文字列
     * @return String 変換後の文字列
     */
    public static String nullToBlank(String str) {
        // Only null is changed; an empty string is returned as the same empty string.
        if (str == null) {
            return "";
        }
        return str;
    }

    /**
     * List型の変数をデリミタで結合します。<br>
     * 例)     ArrayList<String> target = new ArrayList<String>();</br>
     *         target.add("a");</br>
     *          target.add("b");</br>
     *          target.add("c");</br>
     *</br>
     *         String devidChar = ",";</br>
     *         String result = StringUtil.join(target, devidChar);</br>
     * result "a,b,c"
     * @param targetList 結合対象のArrayList
     * @param divideChar デリミタ文字
     * @return String 結合された文字列
     */
    public static String join(ArrayList<String> targetList, String divideChar) {
        // Whether a separator is needed is decided by buffer length, so an empty first element
        // leaves no separator before the second: ["", "b"] with "," gives "b". A null list throws
        // NullPointerException from the for-each loop.
        StringBuffer returnValue = new StringBuffer();

        // 各要素をバッファに追加
        for (String elementValue : targetList) {
            // バッファが0より大きい(初回ループでは0)場合とセパレータを末尾に付与
            if (returnValue.length() > 0) {
                returnValue.append(divideChar);
            }
            // バッファに要素を追加
            returnValue.append(elementValue);
        }

        return returnValue.toString();
    }

    /**
     * 文字列の長さをバイト単位で判定して、分割する。
     *
     * @param str
     * @param len
     * @param charset
     * @return
     */
    public static String[] lengthSplitBytes(String str, int len, String charset) {
        // This one-element array holding "" is returned for null input, for a non-positive len,
        // and for any exception, such as an unknown charset name.
        String[] result = {""};
    	
        if(str == null){
        	return result;
        }
        
        if(len <= 0)
        {
        	return result;
        }

        try {
            StringBuffer temp = new StringBuffer();

            LinkedList<String> list = new LinkedList<>();

            int nowLength = 0;
            int charLength = 0;
            String charString = null;

            // Each char is encoded on its own, so its byte width comes from the given charset
            // rather than from the whole string.
            for (int i = 0; i < str.length(); i++) {
                charString = Character.toString(str.charAt(i));    			// 1文字ずつ文字列に変換する。
                charLength = charString.getBytes(charset).length;           // 文字列の長さを判定

                nowLength += charLength;                                 // 現在の文字数+キャラクタの長さを加える。

                // 指定バイト数を超えたらそこで区切る
                if (nowLength > len) {
                    // Skipping an empty buffer means a char wider than len does not create an
                    // empty chunk. With len 1 and "あ", the result is ["あ"], a single chunk longer
                    // than len.
                    if(!"".equals(temp.toString())){
                        list.add(temp.toString());
                    }
                    temp = new StringBuffer();
                    nowLength = charLength;

                }

                temp.append(charString);
            }

            // The last chunk is always added, so an empty input yields [""].
            list.add(temp.toString());

            result = list.toArray(new String[list.size()]);
        } catch (Exception e) {
            //例外発生。
        }
        return result;
    }

    /**
     * 半角→全角変換
     * @param val
     * @return String 全角文字列
     */
    public static String toZenkaku(String val) {
        // A null val throws NullPointerException here.
        StringBuffer ret = new StringBuffer();
        int len = val.length();
        for (int i = 0; i < len; i++) {
            char c = val.charAt(i);
            if ("0123456789".indexOf(c) >= 0
                || "ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(c) >= 0
                || "abcdefghijklmnopqrstuvwxyz".indexOf(c) >= 0) {
                // ASCII digits and letters move by 0xfee0 into the full-width forms block, for
                // example 'A' (0x41) becomes 0xFF21.
                ret.append((char) (c + 0xfee0));
                // 半角カナか判定
            } else if ("ｦｧｨｩｪｫｬｭｮｯｰｱｲｳｴｵｶｷｸｹｺｻｼｽｾｿﾀﾁﾂﾃﾄﾅﾆﾇﾈﾉﾊﾋﾌﾍﾎﾏﾐﾑﾒﾓﾔﾕﾖﾗﾘﾙﾚﾛﾜﾝ".indexOf(c) >= 0) {
                // 濁点付きの文字か判定
                if (((len > (i + 1)) && ("ﾞﾟ".indexOf(val.charAt(i + 1))) >= 0)) {
                    // A kana followed by a voicing mark is first looked up as a two-char pair. On
                    // a hit, i++ skips the mark. On a miss, the kana is converted alone and the
                    // mark is handled on the next pass through the symbol branch.
                    String dakuonStr =
                        CharacterConst.TextConvert.HALF_KANA_DAKUON_TABLE.get(new String(new char[]{
                            c,
                            val.charAt(i + 1)}));
                    if (dakuonStr != null) {
                        ret.append(dakuonStr);
                        i++;
                        continue;
                    }
                }
                ret.append(CharacterConst.TextConvert.HALF_KANA_TABLE.get(new String(new char[]{c})));
                // 記号表の記号が存在するか
            } else if (" !\"#$%&\'()*+,-./:;<=>?@[\\]^_`{|}~｡｢｣､･ﾞﾟ".indexOf(c) >= 0) {
                ret.append(CharacterConst.TextConvert.HALF_KIGOU_TABLE.get(new String(new char[]{c})));
            } else {
                // Characters outside all three sets, such as text that is already full-width, are
                // copied unchanged.
                ret.append(c);
            }
        }
        return ret.toString();
    }

    /**
     * 数字の先頭をゼロパディングします</br>
     * 例)            String str = "10";</br>
     *                String result = StringUtil.zeroPadding(str,8);</br>
     * result "00000010"
     * @param str ゼロパディング対象の文字列
     * @param length 桁数
     * @return ゼロパディングされている文字列
     */
    public static String zeroPadding(String str, int length) {

        // Null and empty strings are returned as they are; lengths are counted in chars, not
        // bytes.
        if (str == null || str.length() == 0) {
            return str;
        }

        // A string longer than length is returned without truncation.
        if (!(str.length() <= length)) {
            return str;
        }

        StringBuffer sb = new StringBuffer();

        // This adds length minus str.length() zeros: "10" with 8 gets 6 zeros, giving "00000010".
        // Digits are not checked, so "-5" with 4 gives "00-5".
        for (int i = str.length(); i < length; i++) {
            sb.append("0");
        }

        sb.append(str);

        return sb.toString();
    }

    /**
     * 引数の文字列  を指定された文字列でパディングします。</br>
     * 例)            String pad = "a";          String target = "1";</br>
     *         String result = StringUtil.leftPadding(target, pad, 3);</br>
     *</br>
     * result "aa1"
     * @param baseStr ベースとなる文字列
     * @param padStr ベースとなる文字列をパディングする文字列。
     * @param byteLength 返り値の文字列のbyte長
     * @return String パディングされた文字列
     */
    public static String leftPadding(String baseStr, String padStr, int byteLength) {
        // An empty padStr is returned before the loop, where a zero pad width would otherwise
        // never advance i.
        if (baseStr == null || padStr == null || padStr.length() == 0) {
            return baseStr;
        }

        int baseByteLength = 0;
        int padByteLength = 0;
        try {
            // Widths are measured in windows-31j, where half-width ASCII is 1 byte and full-width
            // Japanese characters are 2.
            baseByteLength = baseStr.getBytes("windows-31j").length;
            padByteLength = padStr.getBytes("windows-31j").length;
        } catch (UnsupportedEncodingException e) {
            // 万が一未対応のエンコードが指定された場合
        }
        if (baseByteLength > byteLength) {
            return baseStr;
        }

        StringBuffer sb = new StringBuffer();

        // padStr is added until the byte count reaches byteLength, so a wide pad can overshoot.
        // "1" with "a" and 3 gives "aa1", but "1" with "あ" and 4 runs i = 1, 3, 5 and gives "ああ1",
        // which is 5 bytes.
        for (int i = baseByteLength; i < byteLength; i += padByteLength) {
            sb.append(padStr);
        }

        sb.append(baseStr);

        return sb.toString();
    }

    /**
     * 「100,000」のようなカンマ区切りの数値文字列からカンマを取り除きます。空の場合はnullを返します。
     * @param str
     * @return
     */
    public static String toNumString(String str) {
        // Null and "" both map to null; otherwise every comma is removed, so "100,000" becomes
        // "100000", and nothing else is validated.
        if (StringUtils.isEmpty(str)) {
            return null;
        }
        return str.replaceAll(",", "");
    }
    
    /**
     * Object→Integer変換　変換できない場合デフォルト値を返却
     * @param obj
     * @param defaultValue
     * @return Integer
     */
    public static Integer toInteger(Object obj, Integer defaultValue) {
        // The cast means a non-String argument, such as an Integer, throws ClassCastException.
        // That exception is caught, so the default is returned, as it is for text like "1,000".
        if (obj == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt((String) obj);
        } catch (Exception e) {
            //変換できない場合デフォルト値を返す
            return defaultValue;
        }
    }
    
    /**
     * 
     * Object→Double変換　変換できない場合デフォルト値を返却
     * @param obj
     * @param defaultValue
     * @return Double
     */
    public static Double toDouble(Object obj, Double defaultValue) {
        // This works the same way as toInteger: non-String arguments and unparsable text both fall
        // back to defaultValue.
        if (obj == null) {
            return defaultValue;
        }
        try {
            return Double.parseDouble((String) obj);
        } catch (Exception e) {
            //変換できない場合デフォルト値を返す
            return defaultValue;
        }
    }

    /**
     * Object→Double変換　変換できない場合0.0を返却
     */
    public static Double toDouble(Object obj) {
        if (obj == null) {
            // A new Double holding 0.0 is returned both for null and for any cast or parse
            // failure.
            return new Double(0.0);
        }
        try {
            return Double.parseDouble((String) obj);
        } catch (Exception e) {
            //変換できない場合デフォルト値を返す
            return new Double(0.0);
        }
    }

    /**
     * Object→Integer変換　変換できない場合0を返却
     *
     * @param obj
     * @return
     */
    public static Integer toInteger(Object obj) {
        // The default here is 0, so a failed parse cannot be told apart from a real "0".
        return toInteger(obj, 0);
    }
    
    /**
     * 
     * Object→BigDecimal変換　変換できない場合デフォルト値を返却
     * @param obj
     * @param defaultValue
     * @return BigDecimal
     */
    public static BigDecimal toBigDecimal(Object obj, BigDecimal defaultValue) {
        // Only String arguments can succeed. BigDecimal also accepts forms such as "1e3" and
        // "-0.50".
        if (obj == null) {
            return defaultValue;
        }
        try {
            return new BigDecimal((String) obj);
        } catch (Exception e) {
            //変換できない場合デフォルト値を返す
            return defaultValue;
        }
    }
    
    /**
     * 
     * String→BigDecimal変換　空または変換できない場合デフォルト値を返却
     * @param str
     * @param defaultDcm
     * @return BigDecimal
     */
    public static BigDecimal toBigDecimal(String str, BigDecimal defaultDcm) {
        // Arguments whose compile-time type is String resolve to this overload rather than the
        // Object one; "" also returns defaultDcm.
        if (StringUtils.isEmpty(str)) {
            return defaultDcm;
        }
        try {
            return new BigDecimal(str);
        } catch (Exception e) {
            //変換できない場合デフォルト値を返す
            return defaultDcm;
        }
    }

    /**
     * Objectをnullかどうか判定し、nullの場合はnull nullでない場合は、obj.toString()とする
     */
    public static String defaultString(Object object) {
        return defaultString(object,null);
    }
    
    /**
     * Objectをnullかどうか判定し、nullの場合はdefaultStr、nullでない場合は、obj.toString()とする
     */
    public static String defaultString(Object object,String defaultStr) {
        // Any non-null object is rendered by its own toString.
        if (object != null) {
        	return object.toString();
        } else {
        	return defaultStr;
        }
    }
    
    /**
     * 正規表現メタ文字列をエスケープする。
     * @param str
     * @return
     */
    public static String escapeRegexpMeta(String str) {
    	// A null str makes replaceAll throw NullPointerException, which the catch absorbs, so null
    	// is returned.
    	String result = str;
    	String en;
    	try {
            String regex ="\\\\";
            String replace = "\\\\\\\\";
            // Backslashes are doubled first, so the backslashes added by the later replacements
            // are not doubled again; for example "a.b" becomes "a\.b".
            result=result.replaceAll(regex,replace);
            en="\\";
            result=result.replace("*", en+"*");
            result=result.replace("+", en+"+");
            result=result.replace(".", en+".");
            result=result.replace("?", en+"?");
            result=result.replace("{", en+"{");
            result=result.replace("}", en+"}");
            result=result.replace("(", en+"(");
            result=result.replace(")", en+")");
            result=result.replace("[", en+"[");
            result=result.replace("]", en+"]");
            result=result.replace("^", en+"^");
            result=result.replace("$", en+"$");
            result=result.replace("-", en+"-");
            result=result.replace("|", en+"|");  
    	}catch(Exception e){
        	// 何もしないで、引数の文字列を返す。
        }
        return result;
    }
    
    /**
     * 先頭を小文字にする
     * @param str
     * @return
     */
    public static String toLowerCaseInitial(String str) {
        // First-character case change; null and "" come back unchanged.
        if (StringUtils.isEmpty(str)) {
            return str;
        }
        return str.substring(0,1).toLowerCase().concat(str.substring(1));
    }
    
    /**
     * 先頭を大文字にする
     * @param str
     * @return
     */
    public static String toUpperCaseInitial(String str) {
        if (StringUtils.isEmpty(str)) {
            return str;
        }
        return str.substring(0,1).toUpperCase().concat(str.substring(1));
    }

    /**
     * アンダーバー区切りの文字列をキャメルケースに変換します。
     * sample_exchange_id→sampleExchangeId
     */
    public static String toCamelCase(String str) {
    	// すべて小文字にしてから再処理
    	String lowerStr = str.toLowerCase();
    	// The whole input is lowercased first, so "SAMPLE_ID" becomes "sampleId". split drops
    	// trailing empty terms, and empty middle terms add nothing, so "a__b" gives "aB". A null
    	// str throws NullPointerException.
    	StringBuilder sb = new StringBuilder();
    	// _で分解する
    	String[] terms = toLowerCaseInitial(lowerStr).split("_");
    	// 一つ目の単語はそのまま追加
    	sb.append(terms[0]);
    	// 2つ目以降の単語は頭文字だけ大文字にして追加
    	int len = terms.length;
    	for (int i = 1 ; i < len ; i++) {
    		sb.append(toUpperCaseInitial(terms[i]));
    	}
    	return sb.toString();
    }

    /**
     * アンダーバー区切り文字列をキャメルケースに変換します。
     * DBから出てきた項目→JAVA用変数
     * @param targetStr
     * @return
     */
    public static String snakeToCamel(String targetStr) {
    	// Only an underscore followed by a lowercase ASCII letter, after lowercasing, is replaced:
    	// "USER_ID" becomes "userId", but "a_1" stays "a_1". The replacement is a single letter,
    	// so the $ and \ handling of appendReplacement never applies.
    	Pattern p = Pattern.compile("_([a-z])");
    	Matcher m = p.matcher(targetStr.toLowerCase());
    	StringBuffer sb = new StringBuffer(targetStr.length());
    	while(m.find()) {
    	    m.appendReplacement(sb, m.group(1).toUpperCase());
    	}
    	m.appendTail(sb);
    	return sb.toString();
    }

    /**
     * キャメルケースをスネークケースに変換します。
     * 画面から取ってきた項目→DB用の項目
     * @param targetStr
     * @return
     */
    public static String camelToSnake(String targetStr) {
    	// An empty string throws at buf[0], and null throws NullPointerException at toCharArray.
    	StringBuilder sb = new StringBuilder();
    	char[] buf = toLowerCaseInitial(targetStr).toCharArray();
    	sb.append(buf[0]);
    	// Starting at index 1, every ASCII capital gets an underscore before it and the result is
    	// uppercased. "sampleExchangeId" becomes "SAMPLE_EXCHANGE_ID", and consecutive capitals
    	// split too, so "userID" becomes "USER_I_D".
    	for (int i = 1 ; i < buf.length ; i++) {
    		// 大文字ならアンダーバー（_）をつけてから追加
    		if ((char)0x41 <= buf[i] && buf[i] <= (char)0x5a) {
    			// 大文字 A〜Z は 0x41〜0x5a
    			sb.append('_');
    			sb.append(String.valueOf(buf[i]));
    		// 大文字以外ならそのまま追加
    		} else {
    			sb.append(String.valueOf(buf[i]));
    		}
    	}
    	// 大文字を返す
    	return sb.toString().toUpperCase();
    }
    
    /**
     * JSON用エスケープ
     * @param val
     * @return
     */
    public static String escapeJsonStr(String val) {
        // The map is rebuilt on each call. It covers only quote, backslash, slash, newline,
        // carriage return and tab, so a"b becomes a\"b.
        Map<String, String> needToConvert = new HashMap<String, String>() {
            {
                put("\"", "\\\"");
                put("\\", "\\\\");
                put("/", "\\/");
                put("\n", "\\n");
                put("\r", "\\r");
                put("\t", "\\t");
            }
        };
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < val.length(); i++) {
            String key = new String(new char[]{val.charAt(i)});
            if (needToConvert.containsKey(key)) {
                result.append(needToConvert.get(key));
            } else {
                result.append(val.charAt(i));
            }
        }
        return result.toString();
    }
    

    /**
     * <p>
     * 文字列を区切り文字（正規表現）で分割してリストにします。<br>
     * 区切り文字が空の場合は文字列をそのまま1要素とします。<br>
     * </p>
     * @param separator
     * @param src
     * @return dest
     */

    public static List<String> csvTextToList(String separator, String src) {
        // Null or empty src gives an empty, modifiable ArrayList.
        List<String> dest = new ArrayList<>();
        if (src == null || src.length() == 0) {
            return dest;
        }
        if (separator == null || separator.length() == 0) {
            dest.add(src);
            return dest;
        }
        // The separator is a regular expression, and split drops trailing empty fields, so "a,b,,"
        // with "," gives [a, b].
        String[] splitted = src.split(separator);
        // Arrays.asList returns a fixed-size list, so add or remove on it throws
        // UnsupportedOperationException, unlike the lists from the other branches.
        return Arrays.asList(splitted);
    }
    
    /**
     * <b>文字列の先頭にあるUTF-8 BOM文字を取り除きます。</b>
     * @param str : 処理対象文字列
     * @return		: UTF-8 BOM文字を取り除いた文字列
     */

    public static String excludeUTF8Bom(String str) {

        if (str == null) {
            return null;
        }

        if (str.isEmpty()) {
            return str;
        }

        char c = str.charAt(0);
        // This checks whether the first char is U+FEFF; only one leading BOM is removed, and the
        // copy loop is equivalent to substring(1).
        if (Integer.toHexString(c).equals("feff")) {
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i < str.length(); i++) {
                sb.append(str.charAt(i));
            }
            return sb.toString();
        }

        return str;

    }
    
    /**
     * 引数に渡したtemplateStrの中に「%%WEB_ROOT_URL%%」などが存在するかを確認し、存在すれば
     * FW側で値変換をした値に置換します。
     * @param templateStr 何かのテンプレート文字列
     * @param transferContent	コンテントマップ
     * @param map データマップ
     * @return 変換済みの文字列
     */
    public static String getDecodString(String templateStr, Map<String, Object> transferContent, Map<String, Object> map) {
    	ActionDto dto = new ActionDto();
    	// The map is wrapped as the data map of a new ActionDto so that the dto-based overload can
    	// resolve values.
    	dto.setDataMap(map);
    	return getDecodString(templateStr, transferContent, dto);
    }
    
    /**
     * 引数に渡したtemplateStrの中に「%%WEB_ROOT_URL%%」などが存在するかを確認し、存在すれば
     * FW側で値変換をした値に置換します。
     * @param templateStr 何かのテンプレート文字列
     * @param transferContent	コンテントマップ
     * @param context 
     * @return 変換済みの文字列
     */
    public static String getDecodString(String templateStr, Map<String, Object> transferContent, ModuleContext context) {
    	// A null context throws NullPointerException here.
    	return getDecodString(templateStr, transferContent, context.getDto());
    }
    
    /**
     * 引数に渡したtemplateStrの中に「%%WEB_ROOT_URL%%」などが存在するかを確認し、存在すれば
     * FW側で値変換をした値に置換します。
     * @param templateStr 何かのテンプレート文字列
     * @param transferContent	コンテントマップ
     * @param dto 
     * @return 変換済みの文字列
     */
    public static String getDecodString(String templateStr, Map<String, Object> transferContent, ActionDto dto) {
        // 整形処理
        if (CheckUtil.isEmpty(templateStr)) {
            // When CheckUtil.isEmpty accepts the template, it is returned unchanged and
            // transferContent is never read.
            return templateStr;
        }
        String rtnString = templateStr;
        Map<String, Object> transferParams = new HashMap<>();
        // Each value must itself be a Map with "type" and "val" entries, or the cast throws
        // ClassCastException. The entry key is the placeholder text to search for.
        for (Map.Entry<String, Object> param : transferContent.entrySet()) {
            @SuppressWarnings("unchecked")
            Map<String, Object> content = (Map<String, Object>)param.getValue();
            // A missing "type" is passed as the text "null", because String.valueOf turns a null
            // object into "null".
            transferParams.put(param.getKey(), ParamUtil.getParamValueByType(String.valueOf(content.get("type")), content.get("val"), dto));
        }
        // HashMap order is unspecified, so if one resolved value contains another placeholder, the
        // result depends on iteration order.
        for (Map.Entry<String, Object> entry : transferParams.entrySet()) {
            if (!CheckUtil.isEmpty(String.valueOf(entry.getValue()))) {
                // Pattern.quote matches the key literally, for example %%WEB_ROOT_URL%%, and
                // quoteReplacement keeps any $ or \ in the value literal. Every occurrence is
                // replaced.
                rtnString = rtnString.replaceAll(Pattern.quote(entry.getKey()), Matcher.quoteReplacement(StringUtil.nullStringToBlank(String.valueOf(entry.getValue()))));
            }
        }
        return rtnString;
    }

  /**
   * nullや"null"文字列の時は空文字を返します。
   */
  public static String nullStringToBlank(Object str) {
    // An object whose string form is "null" is treated the same as null.
    if (str == null ||  "null".equals(String.valueOf(str))) {
      return "";
    }
    return String.valueOf(str);
  }

  /**
   * 文字列(yyyy/MM/dd)をDate型に変換します。変換できない場合はnullを返します。
   */
  public static Date toDate(Object str) {
    if (str == null ||  "null".equals(String.valueOf(str))) {
      return null;
    }
    java.sql.Date sqlDate= null;
    try {
      // A new formatter is built per call. It is lenient by default, so "2021/13/01" rolls over to
      // 2022-01-01, and trailing text after the date is ignored. A ParseException leaves sqlDate
      // null.
      sqlDate = new java.sql.Date((new SimpleDateFormat("yyyy/MM/dd").parse(String.valueOf(str))).getTime());
    } catch (ParseException e) {
    }
    return sqlDate;
  }
}
