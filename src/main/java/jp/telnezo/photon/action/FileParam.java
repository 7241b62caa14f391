/*
 * Immutable holder for an uploaded file, its content type and its original file name, all set once
 * in the constructor.
 */
package jp.telnezo.photon.action;

import java.io.File;

/**
 * アップロードファイルのパラメータ
 */
public class FileParam {

    /** ファイル */
    private final File file;

    /** コンテントタイプ */
    private final String contentType;

    /** 元のファイル名 */
    private final String fileName;

    /**
     * @param file ファイル
     * @param contentType コンテントタイプ
     * @param fileName 元のファイル名
     */
    public FileParam(File file, String contentType, String fileName) {
        // Values are stored as passed, so null is accepted and the getters return it as is.
        this.file = file;
        this.contentType = contentType;
        this.fileName = fileName;
    }

    public File getFile() {
        return file;
    }

    public String getContentType() {
        return contentType;
    }

    public String getFileName() {
        return fileName;
    }
}
