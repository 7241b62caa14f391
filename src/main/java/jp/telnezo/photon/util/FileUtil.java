package jp.telnezo.photon.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * ファイル操作に関するユーティリティクラス.
 */
public class FileUtil {

    /**
     * ディレクトリ内のファイルを削除します(存在しなければ何もしない).
     * @param dirPath ディレクトリパス
     * @param fileName ファイル名
     * @throws IOException 削除に失敗した場合
     */
    public void delFile(String dirPath, String fileName) throws IOException {
        Files.deleteIfExists(Paths.get(dirPath, fileName));
    }

    /**
     * ファイルをディレクトリへ移動します(ディレクトリがなければ作成、同名ファイルは上書き).
     * @param src 移動元ファイル
     * @param dirPath 移動先ディレクトリパス
     * @param fileName 移動先ファイル名
     * @throws IOException 移動に失敗した場合
     */
    public void moveFile(File src, String dirPath, String fileName) throws IOException {
        Files.createDirectories(Paths.get(dirPath));
        Files.move(src.toPath(), Paths.get(dirPath, fileName), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * ディレクトリを配下のファイルごと削除します(存在しなければ何もしない).
     * @param dirPath ディレクトリパス
     * @throws IOException 削除に失敗した場合
     */
    public void delDirectory(String dirPath) throws IOException {
        Path dir = Paths.get(dirPath);
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(dir)) {
            for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
        }
    }

    /**
     * 添付ファイルの保存ファイル名(GUID_テーブルコード_カラムコード.拡張子)を返します.
     * @param guid 行のGUID
     * @param editTableCd テーブルコード
     * @param colCd カラムコード
     * @param suffix 拡張子
     * @return 保存ファイル名
     */
    public static String getAttachmentFileName(String guid, String editTableCd, String colCd, String suffix) {
        return guid + "_" + editTableCd + "_" + colCd + "." + suffix;
    }

    /**
     * Base64文字列(data URL可)をデコードしてファイルに出力します.
     * @param base64 Base64文字列(例: data:image/png;base64,xxxx)
     * @param dirPath 出力先ディレクトリパス
     * @param fileName 出力ファイル名
     * @throws IOException 出力に失敗した場合
     */
    public static void outputFileBase64(String base64, String dirPath, String fileName) throws IOException {
        String data = base64.substring(base64.indexOf(',') + 1);
        Files.createDirectories(Paths.get(dirPath));
        Files.write(Paths.get(dirPath, fileName), Base64.getMimeDecoder().decode(data));
    }
}
