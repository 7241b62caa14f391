package jp.telnezo.photon.exception;

/**
 * photon の例外
 */
public class PhotonModuleException extends PhotonException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message メッセージ
     * @param cause 原因
     */
    public PhotonModuleException(String message, Throwable cause) {
        super(message, cause);
    }
}
