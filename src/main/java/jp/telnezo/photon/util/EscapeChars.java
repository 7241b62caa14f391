/*
 * Escapes text for two output formats: the inside of a JSON string literal, and a CSV record that
 * must fit on one line.
 */
package jp.telnezo.photon.util;

/**
 * 文字列のエスケープを行うユーティリティクラス.
 */
public class EscapeChars {

    /**
     * JSON文字列の中身としてエスケープします(前後の引用符は付けない).
     * @param str 対象文字列
     * @return エスケープ後の文字列
     */
    public static String forJSON(String str) {
        StringBuilder sb = new StringBuilder();
        for (char c : str.toCharArray()) {
            switch (c) {
            case '"': sb.append("\\\""); break;
            case '\\': sb.append("\\\\"); break;
            case '/': sb.append("\\/"); break;
            case '\b': sb.append("\\b"); break;
            case '\f': sb.append("\\f"); break;
            case '\n': sb.append("\\n"); break;
            case '\r': sb.append("\\r"); break;
            case '\t': sb.append("\\t"); break;
            default:
                if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }

    /**
     * 整形済みのCSV1行を1レコード1行で出力できるよう、行内の改行コード(CRLF、CR、LF)を半角スペースにします.<BR>
     * 囲み文字や区切り文字は変更しません。
     * @param line CSV1行のテキスト
     * @return 改行を含まないCSV1行のテキスト
     */
    public static String forCSV(String line) {
        // CRLF is tried before CR and LF, so a CRLF pair becomes one space, not two.
        return line == null ? null : line.replaceAll("\r\n|\r|\n", " ");
    }
}
