/*
 * Builds the field settings for a generic detail (view/edit) form from per-column setting maps by
 * overriding hooks of the inherited form-building base module. initCustom runs first and may pick
 * a source DTO reference (dtoRef) from the data list by matching the current screen mode. That
 * choice then decides where item values are read from, whether key items are enabled, whether key
 * and auto-numbered items get a format hint, and whether add buttons come from setting data. Each
 * column's guide text joins a bracketed format and length hint with the column's own guide text.
 * The getters and setters expose the module parameters to the base class.
 */
package jp.telnezo.photon.module.db;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import jp.telnezo.photon.annotation.DefaultParamSetting;
import jp.telnezo.photon.annotation.ModuleParam;
import jp.telnezo.photon.module.PhotonModule;
import jp.telnezo.photon.util.ParamUtil;
import jp.telnezo.photon.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 設定情報から汎用詳細フォーム(表示/編集)の設定を生成
 */
public class SettingDataToGeneralDetailFormModule extends SettingDataToGeneralFormBaseModule implements PhotonModule {

    /**
     * 詳細用の入力設定情報
     */
    @ModuleParam(required = true)
    protected List<Map<String, Object>> settingData;

    /** 追加項目 */
    @ModuleParam(required = false)
    protected List<Map<String, Object>> addInputList;

    /**
     * テーブル単位の設定情報
     */
    @ModuleParam(required = false)
    protected Map<String, Object> common;

    /** 再表示状態 */
    @ModuleParam(required = false)
    protected String redisplayFlg;

    /** 更新モード */
    @ModuleParam(required = false)
    protected String procMode;

    /** 取得データ */
    @ModuleParam(required = false)
    protected List<Map<String, Object>> data;

    /** 外部リスト */
    @ModuleParam(required = false)
    protected Map<String, Map<String, Object>> externalList;

    /**
     * 編集可能フラグ
     * <br />falseの場合編集可能な項目もすべて読み取り専用にする
     */
    @ModuleParam(required = false)
    @DefaultParamSetting(transferType = "static", transferVal = "true")
    protected boolean editable;

    /** キー項目のリスト */
    @ModuleParam(required = false)
    protected List<Map<String, Object>> keyColumns;

    /** 追加ボタン設定情報 */
    @ModuleParam(required = false)
    protected List<Map<String, Object>> addButtonInfoList;

    /** 共通ボタン設定 */
    @ModuleParam(required = false)
    protected Map<String, Object> commonButtonList;

    /** 
     * ガイドテキスト用の文字数指定
     * <br />1:半角 2:全角(デフォルト：1:半角)
     */
    @ModuleParam(required = false)
    @DefaultParamSetting(transferType = "static", transferVal = GuideMessageCountType.HALF)
    protected String guideMessageCountType;

    /** 取得元DTO */
    protected String dtoRef = null;

    /** 文字数カウント指定定数 */
    private static class TextLengthCountType {
        /**
         * Values of the text_length_count_type setting; HALF is used when the key is absent, and
         * FULL switches the length hints to full-width wording.
         */
        private static final String HALF = "1";
        private static final String FULL = "2";
    }

    /** 重複禁止フラグ定数 */
    private static class UniqueFlg {
        /**
         * Values of unique_flg; OFF is the default, and only ON on a type "7" item adds the
         * no-duplicate label.
         */
        private static final String ON = "1";
        private static final String OFF = "0";
    }

    /** ガイドテキスト用の文字数指定定数 */
    private static class GuideMessageCountType {
        /**
         * Values of the guideMessageCountType parameter; HALF is the annotated default, and FULL
         * together with full-width counting makes length hints show halved counts.
         */
        private static final String HALF = "1";
        private static final String FULL = "2";
    }

    @Override
    protected String getKeyName(Map<String, Object> src) {
        // The column code is the key that the base class uses to identify each setting entry.
        return (String) src.get("col_cd");
    }

    /**
     * 項目用のガイドメッセージを生成
     * @param src 設定情報
     * @return 生成したガイドメッセージ
     */
    @Override
    protected String generateColumnGuideStr(Map<String, Object> src) {
        String guideStr = "";

        // A guide is produced only when input_help_disp_flg is "1"; a missing flag counts as "0"
        // and the method returns an empty string.
        String inputHelpDispFlg = (String) src.getOrDefault("input_help_disp_flg", "0");
        boolean getDataFromOtherDto = isGotDataFromOtherDto();

        //入力補助表示フラグ
        if ("1".equals(inputHelpDispFlg)) {
            String column_guide = (String) src.getOrDefault("column_guide", "");
            String inputGuide = "";
            // When initCustom chose a source DTO, auto-numbered and key items get no format hint;
            // other items always get one.
            if (isAutoNumberItem(src)) {
                inputGuide = !getDataFromOtherDto ? generateAutoNumColumnGuideStr(src) : "";
            } else if (isKeyItem(src)) {
                inputGuide = !getDataFromOtherDto ? generateColumnGuideStrDetail(src) : "";
            } else {
                inputGuide = generateColumnGuideStrDetail(src);
            }
            if (!StringUtils.isEmpty(inputGuide)) {
                // Brackets mark the generated hint apart from free text, e.g. "半角数字:10字以内" becomes
                // "【半角数字:10字以内】".
                inputGuide = "【" + inputGuide + "】";
            }

            // With both parts present the result is "【hint】<br />column guide"; with neither it is
            // an empty string.
            StringJoiner sj = new StringJoiner("<br />");
            if (!StringUtils.isEmpty(inputGuide)) {
                sj.add(inputGuide);
            }
            if (!StringUtils.isEmpty(column_guide)) {
                sj.add(column_guide);
            }

            guideStr = sj.toString();
        }
        return guideStr;
    }

    /**
     * 自動採番項目用のガイドメッセージを生成
     * ◆自動採番設定がある場合ガイドテキストを付与
     * ◆自動採番設定がない場合、ガイドテキスト未生成
     * @param src 設定情報
     * @return 生成したガイドメッセージ
     */
    private String generateAutoNumColumnGuideStr(Map<String, Object> src) {
        String guideStr = "";

        String etcol_autonum_use_sequence = (String) src.get("etcol_autonum_use_sequence"); //シーケンス利用有無
        String etcol_autonum_div = (String) src.get("etcol_autonum_div"); //自動採番設定
        Integer etcol_autonum_length = StringUtil.toInteger((String) src.get("etcol_autonum_length"), null);
        // Both conditions are needed: a non-empty sequence setting and etcol_autonum_div "1". A
        // length of "8" gives "（8桁まで0埋めされます）"; otherwise the result is empty.
        if (!StringUtils.isEmpty(etcol_autonum_use_sequence) && "1".equals(etcol_autonum_div)) {
            //シーケンスの利用有無がTrueかつ自動採番のチェックボックスがオンの場合にガイドメッセージを生成
            //自動採番の桁数をガイドテキストに追加
            guideStr += String.format("（%d桁まで0埋めされます）", etcol_autonum_length);
        }
        return guideStr;
    }

    /**
     * 項目用のガイドメッセージを生成
     * @param src 設定情報
     * @return 生成したガイドメッセージ
     */
    private String generateColumnGuideStrDetail(Map<String, Object> src) {
        String guideStr = "";

        Object fileExtensionList = src.get("file_extension_list");
        Object fileSizeMax = src.get("file_size_max");

        String textDataFormat = (String) src.getOrDefault("text_data_format", "0");
        String textLengthCountType = (String) src.getOrDefault("text_length_count_type", TextLengthCountType.HALF);
        // This parse is outside the try below, so a non-numeric text_length_limit_type leaves this
        // method as a NumberFormatException; a missing key gives null and no length hint.
        Integer textLengthLimitType = src.get("text_length_limit_type") == null ? null
                : Integer.valueOf(Integer.parseInt((String) src.get("text_length_limit_type")));
        String textLengthMax = (String) src.get("text_length_max");
        String textLengthMin = (String) src.get("text_length_min");
        String uniqueFlg = (String) src.getOrDefault("unique_flg", UniqueFlg.OFF);

        // The item type comes from the inherited type field; "2" and "5" get a multiple-choice
        // label, and "7" with an extension list uses that list as the label.
        if ("2".equals(type) || "5".equals(type)) {
            guideStr = "複数選択可";
        } else if ("7".equals(type) && fileExtensionList != null) {
            guideStr = (String) fileExtensionList;
        } else {
            try {
                // Formats 1 to 8 map to fixed labels; 0, any other number, or a non-numeric value
                // leaves the label empty.
                switch (Integer.parseInt(textDataFormat)) {
                case 0:
                    // Do Nothing.
                    break;
                case 1:
                    guideStr = "半角数字";
                    break;
                case 2:
                    guideStr = "数値";
                    break;
                case 3:
                    guideStr = "半角英数字";
                    break;
                case 4:
                    guideStr = "半角";
                    break;
                case 5:
                    guideStr = "電話番号";
                    break;
                case 6:
                    guideStr = "メールアドレス";
                    break;
                case 7:
                    guideStr = "郵便番号";
                    break;
                case 8:
                    guideStr = "FAX番号";
                    break;
                default:
                    guideStr = "";
                    break;
                }
            } catch (Exception e) {
                guideStr = "";
            }
        }
        //デフォルトの表示を指定された場合はコロンを追加
        if (!StringUtils.isEmpty(guideStr)) {
            // The colon separates the label from the length or size part that follows, e.g. "数値:".
            guideStr += ":";
        }
        if ("7".equals(type) && fileSizeMax != null) {
            // For type "7" with a maximum size, "10" gives "10MB以内"; makeDigitStr returns an empty
            // string for zero or non-numeric sizes.
            guideStr += makeDigitStr((String) fileSizeMax, "MB以内");
        } else {
            String fullWidthStr = "";
            if (TextLengthCountType.FULL.equals(textLengthCountType)) {
                fullWidthStr = "全角";
            }

            // With no limit type, no length text is appended and only the colon handling below
            // applies.
            if (textLengthLimitType != null) {
                if (TextLengthCountType.FULL.equals(textLengthCountType)
                        && GuideMessageCountType.FULL.equals(guideMessageCountType)) {
                    //全角指定の場合
                    String textLengthMaxFull = "";
                    String textLengthMinFull = "";
                    //ガイド表示時に文字数を全角換算する設定が有効な場合
                    if (GuideMessageCountType.FULL.equals(guideMessageCountType)) {
                        // Half-width limits are halved and rounded up to get full-width counts,
                        // e.g. "21" becomes 11 and "20" becomes 10; a missing bound counts as "0".
                        BigDecimal maxVal = new BigDecimal(StringUtils.defaultIfEmpty(textLengthMax, "0"));
                        BigDecimal minVal = new BigDecimal(StringUtils.defaultIfEmpty(textLengthMin, "0"));
                        textLengthMaxFull = maxVal.divide(new BigDecimal(2), RoundingMode.CEILING).setScale(0).toString();
                        textLengthMinFull = minVal.divide(new BigDecimal(2), RoundingMode.CEILING).setScale(0).toString();
                    }

                    switch (textLengthLimitType) {

                    case 1://以内
                        // Example with max "20": "全角10字（半角20字）以内"; makeDigitStr drops the whole
                        // part when max is empty or zero.
                        guideStr += makeDigitStr(textLengthMax, fullWidthStr, textLengthMaxFull, "字（半角", textLengthMax,
                                "字）以内");
                        break;
                    case 2://以上
                        guideStr += makeDigitStr(textLengthMin, fullWidthStr, textLengthMinFull, "字（半角", textLengthMin,
                                "字）以上");
                        break;
                    case 3://文字以上～文字以下
                        // This case skips makeDigitStr, so empty bounds still print; min "4" and
                        // max "20" give "全角2～10（半角4～20）文字".
                        guideStr += String.format("%s%s～%s（半角%s～%s）文字", fullWidthStr, textLengthMinFull,
                                textLengthMaxFull, textLengthMin, textLengthMax);
                        break;
                    case 4: //文字
                        guideStr += makeDigitStr(textLengthMax, fullWidthStr, textLengthMaxFull, "文字（半角",
                                textLengthMax, "字）");
                        break;
                    default:
                        // Do Nothing.
                        break;
                    }
                } else {
                    // Counts are shown unconverted here; the "全角" prefix still appears when
                    // counting is full-width but guide counting is half-width, e.g. max "30" gives
                    // "全角30字以内".
                    switch (textLengthLimitType) {

                    case 1://以内
                        guideStr += makeDigitStr(textLengthMax, fullWidthStr, textLengthMax, "字以内");
                        break;

                    case 2://以上
                        guideStr += makeDigitStr(textLengthMin, fullWidthStr, textLengthMin, "字以上");
                        break;

                    case 3://文字以上～文字以下
                        // Example: min "4" and max "20" give "4～20文字"; empty bounds are printed as
                        // empty text.
                        guideStr += String.format("%s%s～%s文字", fullWidthStr, textLengthMin, textLengthMax);
                        break;

                    case 4: //文字
                        guideStr += makeDigitStr(textLengthMax, fullWidthStr, textLengthMax, "文字");
                        break;

                    default:
                        // Do Nothing.
                        break;
                    }
                }
            }

            //全角指定ではない場合
            if (!TextLengthCountType.FULL.equals(textLengthCountType)) {
                //末尾がコロンではない場合はコロンをつける
                if (!StringUtils.isEmpty(guideStr) && !guideStr.endsWith(":")) {
                    guideStr += ":";
                }

                // 重複禁止の場合にガイドメッセージへ追加（対象タイプは、ファイルのみ）
                if (UniqueFlg.ON.equals(uniqueFlg) && "7".equals(type)) {
                    // The no-duplicate label is added only for type "7" items with unique_flg "1".
                    guideStr += "重複禁止";
                }

                // 末尾コロンを削除
                if (guideStr.endsWith(":")) {
                    // A dangling colon is removed, e.g. "半角数字:" with no length part becomes
                    // "半角数字".
                    guideStr = guideStr.substring(0, guideStr.length() - 1);
                }
            }
        }
        return guideStr;

    }

    /**
     * 修飾文字列を生成
     * @param digitStr 数字の文字列
     * @param args 修飾文字列
     * @return 生成した修飾文字列
     */
    private String makeDigitStr(String digitStr, String... args) {

        // digitStr is only a gate and is never appended: the args are concatenated only when it
        // parses to a non-zero int, e.g. ("0", …) or ("abc", …) gives "".
        if (StringUtils.isEmpty(digitStr)) {
            return "";
        }

        int digit = 0;
        try {
            digit = Integer.parseInt(digitStr);
        } catch (Exception e) {
            // Do Nothing.
        }
        if (digit == 0) {
            return "";
        }

        StringBuffer sb = new StringBuffer("");
        for (String item : args) {
            sb.append(item);
        }
        return sb.toString();
    }

    /**
     * 共通初期化、前処理
     */
    @Override
    protected void initCustom() {

        // 画面処理モードが一致する最初のデータを取得元DTOとする
        if (!CollectionUtils.isEmpty(data)) {
            // Each entry's proc_mode and redisplay_flg are resolved against the inherited dto and
            // combined by makeScreenModeStr; the first entry equal to the current screenMode
            // supplies dtoRef from its content "val". If no entry matches, dtoRef stays null and
            // no source DTO is used.
            for (Map<String, Object> mp : data) {
                String proc_mode = ParamUtil.getParamStrValueByType(mp.get("proc_mode"), dto);
                String redisplay_flg = ParamUtil.getParamStrValueByType(mp.get("redisplay_flg"), dto);

                String scrMode = makeScreenModeStr(proc_mode, redisplay_flg);
                if (screenMode.equals(scrMode)) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> contentMap = (Map<String, Object>) mp.get("content");
                    dtoRef = (String) contentMap.get("val");
                    // ここは取得元DTOを一件だけにする。
                    break;
                }
            }
        }
    }

    /**
     * 参照(入力されるセル)の値を設定
     */
    @Override
    protected void setValueReferences(Map<String, Object> src, Map<String, Object> content) {
        // The reference is "<dtoRef>.<col_cd>" for file output, or for non-key items when a source
        // DTO is set and redisplayFlg is empty. Otherwise the base class's default reference
        // applies, so key items and redisplayed forms do not read from the source DTO.
        if (TYPE_FILE.equals(outputType) || (isGotDataFromOtherDto() && !isKeyItem(src)
                && StringUtils.isEmpty(redisplayFlg))) {
            // ファイルの場合もしくは別のDtoのデータを取得するように指定されている場合
            // 例外的に参照先を指定する場合
            content.put("type", "dto");
            content.put("val", dtoRef + "." + (String) src.get("col_cd"));
        } else {
            // 直接指定する場合
            setDefaultValueReferences(src, content);
        }
    }

    /**
     * 初期値設定
     * @param src 設定情報
     * @param content 出力用設定情報保持部分のMap
     */
    @Override
    protected void setDetaultValue(Map<String, Object> src, Map<String, Object> content) {
        // A non-empty init_val always wins; radio and combobox items otherwise default to their
        // first choice.
        String initVal = (String) src.get("init_val");
        if (!StringUtils.isEmpty(initVal)) {
            // 初期値設定があれば使用
            content.put("default", initVal);
        } else if (TYPE_RADIO.equals(outputType) || TYPE_COMBOBOX.equals(outputType)) {
            // 入力タイプがラジオボタン、またはコンボボックスの場合
            String[] choiseItem = getStringArrayFromChoiceList(src);
            if (choiseItem != null && choiseItem.length > 0) {
                // 選択肢の先頭の値を設定
                content.put("default", StringUtils.defaultString(choiseItem[0], ""));
                // コンボボックスはさらに必須チェックがオフの場合は無条件で空文字を設定
                if (TYPE_COMBOBOX.equals(outputType)) {
                    String requiredFlg = (String) src.get("required_flg");
                    if (!"1".equals(requiredFlg)) {
                        // A non-required combobox defaults to "", which selects the blank top
                        // entry that setInitItems adds.
                        content.put("default", "");
                    }
                }
            }
        }
    }

    /**
     * html属性のサイズ制限を設定
     * <br />ルート要素にコンテント部分を追加してhtml属性のサイズ制限を設定
     */
    @Override
    protected void setHtmlSizeAttr(Map<String, Object> src, Map<String, Object> htmlContent) {

        // Only text items are changed; the full-width class is removed only when it is exactly
        // "c-form-item-full", so an explicit size takes effect.
        if (TYPE_TEXT.equals(outputType)) {
            // 単体テキストの場合サイズ指定を設定
            // クラス指定によるサイズ指定が存在した場合は除去
            if (htmlContent.getOrDefault("class", "").equals("c-form-item-full")) {
                htmlContent.remove("class");
            }
            // サイズ指定を設定
            htmlContent.put("size", (String) src.get("text_input_size"));
            // サイズ設定があれば最大長指定を設定
            String textLengthMax = (String) src.get("text_length_max");
            // maxlength is set only for a non-empty limit other than "0"; size is put as given,
            // even when absent.
            if (!StringUtils.isEmpty(textLengthMax) && !"0".equals(textLengthMax)) {
                htmlContent.put("maxlength", textLengthMax);
            }
        }
    }

    /**
     * 初期アイテムの設定
     * @param src 設定情報
     * @param dst 出力用設定情報保持部分のMap
     */
    @Override
    protected void setInitItems(Map<String, Object> src, Map<String, Object> dst) {

        String requiredFlg = (String) src.get("required_flg");

        // Non-required comboboxes get one static top entry with empty value and caption, so "no
        // selection" can be chosen.
        if (!"1".equals(requiredFlg) && TYPE_COMBOBOX.equals(outputType)) {
            //必須が指定されていないコンボの場合は空のアイテムを生成
            dst.put("list_top_items_type", "static");
            dst.put("list_top_items", new ArrayList<Map<String, Object>>() {
                {
                    add(new HashMap<String, Object>() {
                        {
                            put("list_value", "");
                            put("list_caption", "");
                        }
                    });
                }
            });
        }
    }

    /**
     * 個別選択肢の選択肢取得用アクションIDの返却
     * @return 個別選択肢の選択肢取得アクション用ID
     */
    @Override
    protected String getTargetActionId() {
        // Fixed action id that the base class uses to fetch per-item choice lists.
        return "edit_table_data_popup_list";
    }

    /**
     * 入力タイプ：範囲 用の対応
     * 現状対応せず
     * @param src 設定情報
     * @param content 出力用設定情報保持部分のMap
     */
    @Override
    protected void setRangeInput(Map<String, Object> src, Map<String, Object> content) {
        // 現状処理なし
    }

    /**
     * 日付入力タイプのコンボ化対応
     * 現状処理なし
     * @param src 設定情報
     * @param content 出力用設定情報保持部分のMap
     */
    @Override
    protected void setDataTypeCombobox(Map<String, Object> src, Map<String, Object> content) {
        // 現状処理なし
    }

    /**
     * 項目の入力可否を判定
     * @param src 設定情報
     * @return 入力可能な場合true
     */
    @Override
    protected boolean getEnable(Map<String, Object> src) {
        // The checks run in order: table-wide editable false disables everything; then key items
        // are disabled when a source DTO is set; then auto-numbered items are always disabled.
        boolean editable = isEditable();
        if (!editable) {
            //テーブル単位でeditableがfalseの場合はすべてfalse
            return editable;
        }

        if (isGotDataFromOtherDto() && isKeyItem(src)) {
            //外部DTOからデータ取得の指定がある場合、キー項目はfalse
            return false;
        }

        if (isAutoNumberItem(src)) {
            //自動採番の場合は無効
            return false;
        }

        //上記以外は編集可能
        return true;
    }

    /**
     * 指定したモードに対して追加ボタンを付与するかを判定
     * 詳細画面表示時ボタンは常にオン
     * @param mode モード
     * @param screenMode 画面処理モード(x_x)
     * @return 判定結果
     */
    @Override
    protected boolean isAppendButtonOnThisMode(String mode, String screenMode) {
        // Add buttons are allowed in every mode; the mode arguments are ignored.
        return true;
    }

    /**
     * 追加ボタンの付与を設定情報で行うか判定
     * データ取得元DTOが指定されていない場合のみfalseが返却される
     * @return 判定結果
     */
    @Override
    protected boolean isAppendButtonFromSettingData() {
        // True only after initCustom has found a source DTO.
        return isGotDataFromOtherDto();
    }

    /**
     * 処理に必要な画面処理モードのリストを取得
     * 現在の画面処理モードのみを設定する。
     * @return 処理に必要な画面処理モードのリスト
     */
    @Override
    protected List<String> getScreenModeList() {
        // Only the current screen mode is processed, as a one-element list.
        return new ArrayList<String>() {
            {
                add(screenMode);
            }
        };
    }

    /**
     * データ取得元指定があるかを判定(他のデータから持ってくるかを判定)
     */
    private boolean isGotDataFromOtherDto() {
        // Depends on initCustom having run; before that, dtoRef is null and this returns false.
        return !StringUtils.isEmpty(dtoRef);
    }

    /**
     * 指定の項目が主キーかを判定
     * @return 判定結果
     */
    private boolean isKeyItem(Map<String, Object> src) {
        String colCd = (String) src.get("col_cd");

        // Items are matched by col_cd; a null or empty keyColumns list makes every item a non-key
        // item.
        if (!CollectionUtils.isEmpty(keyColumns)) {
            for (Map<String, Object> mp : keyColumns) {
                if (colCd.equals(mp.get("col_cd"))) {
                    return true;
                }

            }
        }

        return false;
    }

    /**
     * 指定の項目が自動採番設定かを判定
     * @return 判定結果
     */
    private boolean isAutoNumberItem(Map<String, Object> src) {
        // An item counts as auto-numbered from the sequence setting alone, while its guide text
        // also needs etcol_autonum_div "1".
        return !StringUtils.isEmpty((String) src.get("etcol_autonum_use_sequence"));
    }

    @Override
    public List<Map<String, Object>> getSettingData() {
        return this.settingData;
    }

    /**
     * ヘッダー用の設定情報はないためnullを返却
     */
    @Override
    public List<Map<String, Object>> getHeaderSettingData() {
        // A detail form has no header rows, so the base class receives null here.
        return null;
    }

    public void setSettingData(List<Map<String, Object>> settingData) {
        this.settingData = settingData;
    }

    @Override
    public List<Map<String, Object>> getAddInputList() {
        return this.addInputList;
    }

    public void setAddInputList(List<Map<String, Object>> addInputList) {
        this.addInputList = addInputList;
    }

    @Override
    public Map<String, Object> getCommon() {
        return this.common;
    }

    public void setCommon(Map<String, Object> common) {
        this.common = common;
    }

    @Override
    public String getRedisplayFlg() {
        return this.redisplayFlg;
    }

    public void setRedisplayFlg(String redisplayFlg) {
        this.redisplayFlg = redisplayFlg;
    }

    @Override
    public String getProcMode() {
        return this.procMode;
    }

    public void setProcMode(String procMode) {
        this.procMode = procMode;
    }

    @Override
    public Map<String, Map<String, Object>> getExternalList() {
        return this.externalList;
    }

    public void setExternalList(Map<String, Map<String, Object>> externalList) {
        this.externalList = externalList;
    }

    public List<Map<String, Object>> getData() {
        return data;
    }

    public void setData(List<Map<String, Object>> data) {
        this.data = data;
    }

    @Override
    public boolean isEditable() {
        // Defaults to true through the static parameter setting; false disables every item in
        // getEnable.
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public List<Map<String, Object>> getKeyColumns() {
        return keyColumns;
    }

    public void setKeyColumns(List<Map<String, Object>> keyColumns) {
        this.keyColumns = keyColumns;
    }

    @Override
    public List<Map<String, Object>> getAddButtonInfoList() {
        return addButtonInfoList;
    }

    public void setAddButtonInfoList(List<Map<String, Object>> addButtonInfoList) {
        this.addButtonInfoList = addButtonInfoList;
    }

    @Override
    public Map<String, Object> getCommonButtonList() {
        return commonButtonList;
    }

    public void setCommonButtonList(Map<String, Object> commonButtonList) {
        this.commonButtonList = commonButtonList;
    }

    public String getGuideMessageCountType() {
        // Read by generateColumnGuideStrDetail to choose between raw and halved length counts.
        return guideMessageCountType;
    }

    public void setGuideMessageCountType(String guideMessageCountType) {
        this.guideMessageCountType = guideMessageCountType;
    }
}
