/*
 * Checked photon exception for an action that was not found; it takes only a message, so its cause
 * is always null.
 */
package jp.telnezo.photon.exception;

/**
 * アクションが見つからない例外
 */
public class PhotonPageNotFoundException extends PhotonException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message メッセージ
     */
    public PhotonPageNotFoundException(String message) {
        super(message, null);
    }
}
