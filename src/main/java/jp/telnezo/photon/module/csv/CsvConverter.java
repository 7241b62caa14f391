/*
 * Converts values between form fields and CSV fields in either direction, driven by a list of
 * setting maps. For each setting, the input field values are concatenated and optionally replaced
 * through a lookup table. The result is cut into consecutive pieces sized by each output field's
 * maximum byte length, and each piece is then defaulted and padded. Results from all settings are
 * merged into one insertion-ordered map keyed by output field code. Each entry is a map holding
 * "value" and, when text overflows and cutback is off, an "errors" list. Target fields that no
 * setting produced are added with an empty value.
 */
package jp.telnezo.photon.module.csv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.telnezo.photon.util.ArrayUtil;
import jp.telnezo.photon.util.StringUtil;

import org.apache.commons.lang.StringUtils;

/**
* CSVフォーム変換に関するユーティリティクラス。
*/
public class CsvConverter {

    /**
    * フォーム→CSVの変換処理。
    * formDataの値をcsvFieldInfoへ変換して返す。<br>
    * convertSettings には { 'form_fields': {key=(フォームフィールドコード)}, 
    * 'csv_fields': { key=(CSVフィールドコード} } で変換対象を指定する。
    * convertSettings の convert_settings に指定した変換情報を適用する。
    *
    * @param formData フォーム側のデータ。
    * @param csvFieldInfo CSV側のフィールド情報
    * @param convertSettings 変換する情報のリスト
    * @return フィールド情報を付与したCSV側のデータ。
    */
    public static Map<String, Map<String, Object>> convertForm2Csv(Map<String, Object> formData, Map<String, Object> csvFieldInfo, List<Map<String, Object>> convertSettings) {
        String inputFieldsKey = "form_fields"; // 入力側の項目指定
        String outputFieldsKey = "csv_fields"; // 出力側の項目指定

        // A LinkedHashMap keeps the order in which settings produced fields. A field written again
        // by a later setting replaces the earlier entry but keeps its original position.
        Map<String, Map<String, Object>> convertedData = new LinkedHashMap<String, Map<String, Object>>(); // 出力用
        Map<String, String> convertedResult = null; // 変換前処理の結果
        List<String> inputFieldCdList = null; // 入力側の変換項目
        List<String> outputFieldCdList = null; // 出力側の変換項目
        String joinedValue = null; // inputValue結合後
        Map<String, Map<String, Object>> splittedData = null; // splitされたデータ
        Map<String, Object> outputValue = null; // 出力する1フィールドの値
        for (Map<String, Object> setting : convertSettings) {
            // 出力対象がnullまたは空の場合は処理しない
            outputFieldCdList = getConvertFieldList(setting, outputFieldsKey);
            // A setting whose csv_fields is missing, or maps nothing, contributes nothing here
            // even if it lists form_fields.
            if (outputFieldCdList == null || outputFieldCdList.size() == 0) {
                continue;
            }
            
            // When form_fields is absent, the list is null and getJoinedValue yields an empty
            // string, so the output fields can only get a value from default_value or padding.
            inputFieldCdList = getConvertFieldList(setting, inputFieldsKey);
            joinedValue = getJoinedValue(inputFieldCdList, formData); // 結合後のデータ
            // The lookup replacement runs on the whole joined string before splitting. Its keys
            // must therefore match the concatenation of all input fields, not a single field.
            convertedResult = convertValueBeforeSplit(joinedValue, setting); // 変換前処理の実行
            joinedValue = convertedResult.get("value");

            // The cutback flag decides whether text that does not fit in the last output field is
            // flagged as an error.
            splittedData = createCsvOutputData(joinedValue, csvFieldInfo, convertedResult.get("cutback"), outputFieldCdList);
            for (Map.Entry<String, Map<String, Object>> entry : splittedData.entrySet()) {
                outputValue = entry.getValue();
                // 変換後の値を設定する
                outputValue.put("value", convertValueAfterSplit(StringUtil.defaultString(outputValue.getOrDefault("value", ""), ""), setting));
                convertedData.put(entry.getKey(), outputValue);
            }
        }
        // csvFieldInfo の項目のうち、convertedData に存在しない項目はデフォルト値をマージする
        Map<String, Object> addingField = null;
        // Fields of csvFieldInfo that no setting wrote get a map with only an empty value and no
        // errors. Keys produced by settings but absent from csvFieldInfo stay in the result as
        // well.
        for (Map.Entry<String, Object> entry : csvFieldInfo.entrySet()) {
            if (!convertedData.containsKey(entry.getKey())) {
                addingField = new HashMap<String, Object>();
                addingField.put("value", "");
                convertedData.put(entry.getKey(), addingField);
            }
        }
        
        return convertedData;
    }

    /**
    * CSV→フォームの変換処理。
    * csvDataの値をformFieldInfoへ変換して返す。<br>
    * convertSettings には { 'csv_fields': {key=CSVフィールドコード}, 
    * 'form_fields': { key=(フォームフィールドコード} } で変換対象を指定する。
    * convertSettings の convert_settings に指定した変換情報を適用する。
    *
    * @param csvData CSV側のデータ。
    * @param formFieldInfo フォーム側のフィールド情報
    * @param convertSettings 変換する情報のリスト
    * @return フィールド情報を付与したフォーム側のデータ。
    */
    public static Map<String, Map<String, Object>> convertCsv2Form(Map<String, Object> csvData, Map<String, Object> formFieldInfo, List<Map<String, Object>> convertSettings) {
        // Mirror of convertForm2Csv with the roles swapped: csv_fields name the codes read from
        // csvData, and form_fields name the codes written.
        String inputFieldsKey = "csv_fields"; // 入力側の項目指定
        String outputFieldsKey = "form_fields"; // 出力側の項目指定

        Map<String, Map<String, Object>> convertedData = new LinkedHashMap<String, Map<String, Object>>(); // 出力用
        Map<String, String> convertedResult = null; // 変換前処理の結果
        List<String> inputFieldCdList = null; // 入力側の変換項目
        List<String> outputFieldCdList = null; // 出力側の変換項目
        String joinedValue = null; // inputValue結合後
        Map<String, Map<String, Object>> splittedData = null; // splitされたデータ
        Map<String, Object> outputValue = null; // 出力する1フィールドの値
        for (Map<String, Object> setting : convertSettings) {
            // 出力対象がnullまたは空の場合は処理しない
            outputFieldCdList = getConvertFieldList(setting, outputFieldsKey);
            if (outputFieldCdList == null || outputFieldCdList.size() == 0) {
                continue;
            }
            
            inputFieldCdList = getConvertFieldList(setting, inputFieldsKey);
            joinedValue = getJoinedValue(inputFieldCdList, csvData); // 結合後のデータ
            convertedResult = convertValueBeforeSplit(joinedValue, setting); // 変換前処理の実行
            joinedValue = convertedResult.get("value");

            // Unlike the CSV direction, overflowing text is appended to the last form field's
            // value when cutback is off, not only flagged.
            splittedData = createFormOutputData(joinedValue, formFieldInfo, convertedResult.get("cutback"), outputFieldCdList);
            for (Map.Entry<String, Map<String, Object>> entry : splittedData.entrySet()) {
                outputValue = entry.getValue();
                // 変換後の値を設定する
                outputValue.put("value", convertValueAfterSplit(StringUtil.defaultString(outputValue.getOrDefault("value", ""), ""), setting));
                convertedData.put(entry.getKey(), outputValue);
            }
        }


        // formFieldInfo の項目のうち、convertedData に存在しない項目はデフォルト値をマージする
        Map<String, Object> addingField = null;
        // Form fields untouched by every setting are filled with an empty value so the caller sees
        // each field of formFieldInfo.
        for (Map.Entry<String, Object> entry : formFieldInfo.entrySet()) {
            if (!convertedData.containsKey(entry.getKey())) {
                addingField = new HashMap<String, Object>();
                addingField.put("value", "");
                convertedData.put(entry.getKey(), addingField);
            }
        }
        
        return convertedData;
    }

    /**
    * convertSettingから指定のfieldKeyに該当するデータのリストを取り出す。
    *
    * @param convertSetting 変換設定
    * @param fieldKey 取り出す際のキー。
    * @return 取り出し後の項目コード。fieldKey の指定が無い場合は null
    */
    protected static List<String> getConvertFieldList(Map<String, Object> convertSetting, String fieldKey) {
        // A missing or null entry gives null, which callers treat as no fields. A present but
        // empty map gives an empty list.
        if (convertSetting.get(fieldKey) == null) {
            return null;
        }
        List<String> fieldCdList = new ArrayList<String>();
        // Only the map's values are used as field codes, and the keys are ignored. The map's
        // iteration order fixes the join and split order. The entry must be a Map with String
        // values, otherwise the cast or the add throws ClassCastException.
        for (Map.Entry<String, String> formField : ((Map<String, String>)convertSetting.get(fieldKey)).entrySet()) {
            fieldCdList.add(formField.getValue());
        }
        return fieldCdList;
    }

    /**
    * 指定したフィールドを結合後に取得する
    * @param fieldList フィールドコードのリスト。
    * @param formFieldData フォームデータ。
    * @return 対象fieldListを順に結合したデータ。後続の処理は特に行わない
    */
    protected static String getJoinedValue(List<String> fieldList, Map<String, Object> formFieldData) {
        if (fieldList == null || fieldList.size() == 0) {
            return "";
        }
        StringBuffer value = new StringBuffer();
        // Codes are joined in list order with no separator, and codes absent from the data are
        // skipped. For example, list [a, x, b] with data {a=12, b=34} gives "1234".
        for (String fieldCd : fieldList) {
            if (formFieldData.containsKey(fieldCd)) {
                value.append(StringUtil.defaultString(formFieldData.get(fieldCd), "")); // 未設定の場合は空文字
            }
        }
        return value.toString();
    }

    /**
    * 項目分割前の値に対する変換を行い、刈込み設定とあわせて返す
    * @param value 対象データ(結合後)。
    * @param convertSetting 変換情報
    * @return value は変換後の値、cutback はデフォルト"0"、cutback_by_length が"1"の場合は"1"を返す。
    */
    protected static Map<String, String> convertValueBeforeSplit(String value, Map<String, Object> convertSetting) {
        String cutback = "0"; // デフォルト
        // Without convert_settings, the value passes through unchanged and cutback stays "0".
        Map<String, Object> convertMap = (Map<String, Object>)convertSetting.getOrDefault("convert_settings", null);
        if (convertMap != null) {
            // 変換用処理の実行
            if (convertMap.containsKey("convert_str_map")) {
                Map<String, String> convertStrMap = (Map<String, String>)convertMap.get("convert_str_map");
                // Replacement needs an exact match on the whole value. With {1=Yes}, "1" becomes
                // "Yes" but "10" stays "10".
                if (convertStrMap.containsKey(value)) {
                    value = StringUtil.defaultString(convertStrMap.get(value), "");
                }
            }

            // cutback_by_length=1 の場合は cutback=1, それ以外の場合は cutback=0
            if (convertMap.getOrDefault("cutback_by_length", "0").equals("1")) {
                cutback = "1";
            }
        }
        Map<String, String> result = new HashMap<String, String>();
        result.put("cutback", cutback);
        result.put("value", value);
        return result;
    }

    /**
    * 項目分割後の値に対する変換を行う
    * @param value 対象データ(分割後)。
    * @param convertSetting 変換情報
    * @return 変換後の値
    */
    protected static String convertValueAfterSplit(String value, Map<String, Object> convertSetting) {
        Map<String, Object> convertMap = (Map<String, Object>)convertSetting.getOrDefault("convert_settings", null);
        if (convertMap != null) {
            // 後処理用の変換を実施する

            // デフォルト値の設定(空の場合のみ)
            if (convertMap.containsKey("default_value") && StringUtils.isEmpty(value)) {
                value = StringUtil.defaultString(convertMap.get("default_value"), "");
            }

            // 桁数補完
            if (convertMap.containsKey("fill_text") && convertMap.containsKey("fill_digits")) {
                String fillDigits = StringUtil.defaultString(convertMap.getOrDefault("fill_digits", "0"), "0");
                try {
                    value = StringUtil.leftPadding(value, StringUtil.defaultString(convertMap.get("fill_text"), ""), Integer.parseInt(fillDigits));
                } catch (NumberFormatException e) {
                    // 無視する
                }
            }
        }
        return value;
    }

    /**
    * 最大 byte 数に基づいて入力データを項目ごとに分割して返す。
    * @param value
    * @param formFieldMap
    * @param cutback
    * @param formFieldCdList
    * @return Map<String, Map<String, Object>> 出力用のフィールドデータ。 { 'value':変換後データ, 'errors':[エラープロパティのコード] } を返す
    */
    protected static Map<String, Map<String, Object>> createFormOutputData(String value, Map<String, Object> formFieldMap, String cutback, List<String> formFieldCdList) {
        Map<String, Map<String, Object>> convertedData = new HashMap<String, Map<String, Object>>();
        // Limits come from each form field's max_byte_length. A missing, zero or unparsable limit
        // becomes Integer.MAX_VALUE, so that field takes all remaining text.
        Map<String, Integer> formFieldLengthMap = createFormFieldLengthMap(formFieldCdList, formFieldMap); // byte 削除用

        String outputValue = null;
        String targetValue = new String(value);
        int maxByteLength = 0;
        String[] splittedValue = null; // 先頭に最大 byte 以内のデータを格納
        String[] restValues = null; // 2番目以降に残りデータを分割して格納
        
        Map<String, Object> outputFieldMap = null;
        String lastFormFieldCd = null;
        // Fields are filled in list order, each taking as much of the remaining text as its byte
        // limit allows and passing the rest on. Once the text is used up, later fields get empty
        // strings. A code listed twice overwrites its first entry.
        for (String formFieldCd : formFieldCdList) {
            lastFormFieldCd = formFieldCd;

            // 項目最大バイト数を取得
            maxByteLength = formFieldLengthMap.getOrDefault(formFieldCd, Integer.MAX_VALUE).intValue();

            // 処理対象有無で処理を分ける
            if (targetValue.length() > 0) {
                // 指定項目のフィールドの切り出し & 2番目以降が無ければ終了させる
                splittedValue = StringUtil.lengthSplitBytes(targetValue, maxByteLength, "windows-31j");
                outputValue = splittedValue[0];
                restValues = ArrayUtil.rest(splittedValue);
                if (restValues.length > 0) {
                    // 残りの部分を再セット
                    targetValue = String.join("", restValues);
                } else {
                    targetValue = "";
                }
            } else {
                outputValue = targetValue; // 残りが無い場合は空文字をセットする
            }

            // 出力データセット
            outputFieldMap = new HashMap<String, Object>();
            outputFieldMap.put("value", outputValue);
            convertedData.put(formFieldCd, outputFieldMap);
        }

        // 最後の項目に残りがある場合は、設定に応じてエラーにする
        if (targetValue.length() > 0 && lastFormFieldCd != null && convertedData.containsKey(lastFormFieldCd)) {
            if (cutback.equals("0")) {
                List<String> errors = new ArrayList<String>();
                errors.add("max_byte_length_error");
                convertedData.get(lastFormFieldCd).put("errors", errors);
                String exValue = StringUtil.defaultString(convertedData.get(lastFormFieldCd).get("value"), "");
                convertedData.get(lastFormFieldCd).put("value", exValue + targetValue); // 削除されずに残った値を連結して表示させる
            }
        }

        return convertedData;
    }

    /**
    * 最大 byte 数に基づいて入力データをCSV項目ごとに分割して返す。
    * @param value
    * @param csvFieldMap
    * @param cutback
    * @param csvFieldCdList
    * @return Map<String, Map<String, Object>> 出力用のフィールドデータ。 { 'value':変換後データ, 'errors':[エラープロパティのコード] } を返す
    */
    protected static Map<String, Map<String, Object>> createCsvOutputData(String value, Map<String, Object> csvFieldMap, String cutback, List<String> csvFieldCdList) {
        Map<String, Map<String, Object>> convertedData = new HashMap<String, Map<String, Object>>();

        // The splitting is the same as in createFormOutputData, but the limits come from each CSV
        // field's field_length.
        Map<String, Integer> csvFieldLengthMap = createCsvFieldLengthMap(csvFieldCdList, csvFieldMap); // byte 削除用

        String outputValue = null;
        String targetValue = new String(value);
        int maxByteLength = 0;
        String[] splittedValue = null; // 先頭に最大 byte 以内のデータを格納
        String[] restValues = null; // 2番目以降に残りデータを分割して格納
        
        Map<String, Object> outputFieldMap = null;
        String lastCsvFieldCd = null;
        for (String csvFieldCd : csvFieldCdList) {
            lastCsvFieldCd = csvFieldCd;

            // 項目最大バイト数を取得
            maxByteLength = csvFieldLengthMap.getOrDefault(csvFieldCd, Integer.MAX_VALUE).intValue();

            // 処理対象有無で処理を分ける
            if (targetValue.length() > 0) {
                // 指定項目のフィールドの切り出し & 2番目以降が無ければ終了させる
                splittedValue = StringUtil.lengthSplitBytes(targetValue, maxByteLength, "windows-31j");
                outputValue = splittedValue[0];
                restValues = ArrayUtil.rest(splittedValue);
                if (restValues.length > 0) {
                    // 残りの部分を再セット
                    targetValue = String.join("", restValues);
                } else {
                    targetValue = "";
                }
            } else {
                outputValue = targetValue; // 残りが無い場合は空文字をセットする
            }

            // 出力データセット
            outputFieldMap = new HashMap<String, Object>();
            outputFieldMap.put("value", outputValue);
            convertedData.put(csvFieldCd, outputFieldMap);
        }

        // 最後の項目に残りがある場合は、設定に応じてエラーにする
        if (cutback.equals("0") && targetValue.length() > 0 && lastCsvFieldCd != null && convertedData.containsKey(lastCsvFieldCd)) {
            List<String> errors = new ArrayList<String>();
            errors.add("max_byte_length_error");
            convertedData.get(lastCsvFieldCd).put("errors", errors);
        }

        return convertedData;
    }


    /**
    * CSVフィールドコード配列からCSVフィールド最大byte長を算出して返す
    * @param csvFieldCdList
    * @param csvFieldMap
    * @return フィールドごとの最大byte長
    */
    protected static Map<String, Integer> createCsvFieldLengthMap(List<String> csvFieldCdList, Map<String, Object> csvFieldMap) {
        Map<String, Integer> lengthMap = new HashMap<String, Integer>();
        Map<String, Object> csvField = null;
        int maxByteLength = 0;
        String fieldLength = null;

        for (String csvFieldCd : csvFieldCdList) {
            // The limit is reset for each code so a limit parsed for one field never carries into
            // the next.
            maxByteLength = 0;
            if (csvFieldMap.containsKey(csvFieldCd)) {
                // Each entry of csvFieldMap must itself be a Map, or this cast throws
                // ClassCastException.
                csvField = (Map<String, Object>)csvFieldMap.get(csvFieldCd);
                if (csvField.containsKey("field_length")) {
                    fieldLength = StringUtil.defaultString(csvField.get("field_length"), "");
                    if (fieldLength.length() > 0) {
                        try {
                            maxByteLength = Integer.parseInt(fieldLength);
                        } catch (NumberFormatException e) {
                            // 無視（byte数設定がないか、数字に変換できない場合と同じ扱いになる）
                        }
                    }
                }
            }
            // Zero means no limit. For example, field_length "20" gives 20, while a missing field,
            // a missing key, "", "abc" or "0" all give Integer.MAX_VALUE. A negative number such
            // as "-5" is kept as -5.
            if (maxByteLength == 0) {
                maxByteLength = Integer.MAX_VALUE;
            }
            lengthMap.put(csvFieldCd, maxByteLength);
        }

        return lengthMap;
    }

    /**
    * フォームフィールドコード配列からフォームフィールド最大byte長を算出して返す
    * @param formFieldCdList
    * @param formFieldMap
    * @return フィールドごとの最大byte長
    */
    protected static Map<String, Integer> createFormFieldLengthMap(List<String> formFieldCdList, Map<String, Object> formFieldMap) {
        Map<String, Integer> lengthMap = new HashMap<String, Integer>();
        Map<String, Object> formField = null;
        int maxByteLength = 0;
        String fieldLength = null;

        // The rules match createCsvFieldLengthMap, except that the limit is read from
        // max_byte_length.
        for (String formFieldCd : formFieldCdList) {
            maxByteLength = 0;
            if (formFieldMap.containsKey(formFieldCd)) {
                formField = (Map<String, Object>)formFieldMap.get(formFieldCd);
                if (formField.containsKey("max_byte_length")) {
                    fieldLength = StringUtil.defaultString(formField.get("max_byte_length"), "");
                    if (fieldLength.length() > 0) {
                        try {
                            maxByteLength = Integer.parseInt(fieldLength);
                        } catch (NumberFormatException e) {
                            // 無視（byte数設定がないか、数字に変換できない場合と同じ扱いになる）
                        }
                    }
                }
            }
            // Zero means no limit, so unset, empty, unparsable or "0" limits become
            // Integer.MAX_VALUE.
            if (maxByteLength == 0) {
                maxByteLength = Integer.MAX_VALUE;
            }
            lengthMap.put(formFieldCd, maxByteLength);
        }

        return lengthMap;
    }



}
