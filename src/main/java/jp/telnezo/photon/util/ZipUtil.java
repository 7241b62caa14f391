/*
 * Extracts every entry of a ZIP file under a destination directory, decoding entry names with the
 * given charset. It returns the regular files it wrote.
 */
package jp.telnezo.photon.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * ZIPファイルに関するユーティリティクラス.
 */
public class ZipUtil {

    /**
     * ZIPファイルをディレクトリに解凍します.
     * @param zipFile ZIPファイル
     * @param destDir 解凍先ディレクトリ(なければ作成)
     * @param charset ZIP内のファイル名の文字コード(例: Windows-31J)
     * @return 解凍したファイルのリスト(ディレクトリは含まない)
     * @throws IOException 解凍に失敗した場合、解凍先ディレクトリ外を指すエントリがある場合
     */
    public static List<File> unZip(File zipFile, File destDir, String charset) throws IOException {
        List<File> files = new ArrayList<>();
        Path destPath = destDir.toPath().toAbsolutePath().normalize();
        // Charset.forName throws unchecked for an unknown or unsupported charset name before the
        // archive is opened.
        try (ZipFile zip = new ZipFile(zipFile, Charset.forName(charset))) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                Path target = destPath.resolve(entry.getName()).normalize();
                // An entry such as ../x normalizes to a path outside destPath and aborts the whole
                // extraction, leaving in place any files already written.
                if (!target.startsWith(destPath)) {
                    throw new IOException("不正なエントリです：" + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    // Parent directories are created for each file, because an archive need not
                    // list its directory entries.
                    Files.createDirectories(target.getParent());
                    try (InputStream in = zip.getInputStream(entry)) {
                        // An existing file at the target path is overwritten.
                        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                    files.add(target.toFile());
                }
            }
        }
        return files;
    }
}
