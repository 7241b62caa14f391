package jp.telnezo.photon.exception;

/**
 * photon の例外
 */
public class PhotonFrameworkException extends PhotonException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message メッセージ
     * @param cause 原因
     */
    public PhotonFrameworkException(String message, Throwable cause) {
        super(message, cause);
    }
}
