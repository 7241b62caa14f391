package jp.telnezo.photon.exception;

/**
 * photon の例外の親クラス
 */
public class PhotonException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message メッセージ
     * @param cause 原因
     */
    public PhotonException(String message, Throwable cause) {
        super(message, cause);
    }
}
