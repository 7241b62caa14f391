/*
 * Produces MD5 or SHA-256 digests as lowercase hex, and Base64 of a string's UTF-8 bytes. Each
 * method first turns null into an empty string, so none of them fail on null input. Both hash
 * methods pass their text to digestHex, which encodes it as UTF-8, digests it and writes two hex
 * digits per byte.
 */
package jp.telnezo.photon.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import org.apache.commons.lang3.StringUtils;

/**
 * 暗号化・ハッシュ化に関するユーティリティクラス.
 */
public class CryptUtil {

    /**
     * 文字列(UTF-8)のMD5ハッシュを16進小文字で返します.
     * @param str 対象文字列
     * @return MD5ハッシュ値
     */
    public static String createMd5Utf(String str) {
        return digestHex("MD5", StringUtils.defaultString(str));
    }

    /**
     * 文字列(UTF-8)をBase64でエンコードします.
     * @param str 対象文字列(nullは空文字扱い)
     * @return Base64文字列
     */
    public static String getBase64EncodedStr(String str) {
        return Base64.getEncoder().encodeToString(StringUtils.defaultString(str).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * パスワードをキーと連結してSHA-256でダイジェスト化し、16進小文字で返します.
     * @param password パスワード
     * @param key 暗号化キー(nullは空文字扱い)
     * @return ダイジェスト値
     */
    public static String digestPassword(String password, String key) {
        // The key is appended after the password before hashing, so ("pw", "k") digests the text
        // "pwk".
        return digestHex("SHA-256", StringUtils.defaultString(password) + StringUtils.defaultString(key));
    }

    /**
     * 指定アルゴリズムでハッシュ化し16進文字列にします.
     */
    private static String digestHex(String algorithm, String str) {
        try {
            byte[] hash = MessageDigest.getInstance(algorithm).digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                // %02x prints a signed byte as its unsigned value, so -1 becomes "ff" and 10
                // becomes "0a"; MD5 therefore yields 32 characters and SHA-256 yields 64.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 and SHA-256 must exist on every Java platform, so the checked exception is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
