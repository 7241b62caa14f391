/*
 * Splits one line of delimited text into fields in a single left-to-right scan. An enclosed flag
 * records whether the scan is inside an encloser, and while it is set, delimiters are kept as
 * text.
 */
package jp.telnezo.photon.util;

import java.util.ArrayList;
import java.util.List;

/**
 * CSVに関するユーティリティクラス.
 */
public class CsvUtil {

    /**
     * CSV1行のテキストを囲み文字を考慮して項目のリストに分割します.<BR>
     * 囲み文字内の区切り文字はそのまま、連続した囲み文字は1文字とします。末尾の空項目も残します。
     * @param delimiter 区切り文字
     * @param encloser 囲み文字(空なら囲みなし)
     * @param line CSV1行のテキスト
     * @return 項目のリスト
     */
    public static List<String> csvTextToList(String delimiter, String encloser, String line) {
        List<String> list = new ArrayList<>();
        // A null line gives an empty list, but an empty line gives one empty field.
        if (line == null) {
            return list;
        }
        String enc = StringUtil.defaultString(encloser, "");
        StringBuilder field = new StringBuilder();
        boolean enclosed = false;
        int i = 0;
        while (i < line.length()) {
            if (!enc.isEmpty() && line.startsWith(enc, i)) {
                // Inside an enclosed run, a doubled encloser stands for one literal encloser; with
                // delimiter "," and encloser a double quote, the text "d""e" yields d"e.
                if (enclosed && line.startsWith(enc, i + enc.length())) {
                    field.append(enc);
                    i += enc.length() * 2;
                    continue;
                }
                // Any other encloser toggles the state wherever it appears, so x"y"z yields xyz.
                enclosed = !enclosed;
                i += enc.length();
            } else if (!enclosed && line.startsWith(delimiter, i)) {
                list.add(field.toString());
                field.setLength(0);
                i += delimiter.length();
            } else {
                field.append(line.charAt(i));
                i++;
            }
        }
        // The last field is added after the loop, so a trailing delimiter leaves an empty final
        // field: "a," gives [a, ""].
        list.add(field.toString());
        return list;
    }
}
