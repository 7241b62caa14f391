package jp.telnezo.photon.util.mail;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.SimpleEmail;

/**
 * SMTPでテキストメールを送信するクラス.
 */
public class SmtpMailSender {

    /** SMTPホスト */
    private final String host;
    /** SMTPポート番号 */
    private final int port;
    /** SMTP認証ユーザー名(空なら認証なし) */
    private final String userName;
    /** SMTP認証パスワード */
    private final String password;

    /**
     * コンストラクタ.
     * @param host SMTPホスト
     * @param port SMTPポート番号
     * @param userName SMTP認証ユーザー名(null可)
     * @param password SMTP認証パスワード(null可)
     */
    public SmtpMailSender(String host, int port, String userName, String password) {
        this.host = host;
        this.port = port;
        this.userName = userName;
        this.password = password;
    }

    /**
     * メールを送信します.
     * @param to 宛先 {アドレス:表示名(null可)}
     * @param cc CC {アドレス:表示名(null可)}
     * @param bcc BCC {アドレス:表示名(null可)}
     * @param subject 件名
     * @param body 本文
     * @param charset 文字コード(空なら既定)
     * @param fromAddress 送信元アドレス
     * @param fromName 送信元表示名
     * @param replyTo 返信先アドレス(空なら設定しない)
     * @throws EmailException 送信に失敗した場合
     */
    public void sendMail(Map<String, String> to, Map<String, String> cc, Map<String, String> bcc,
            String subject, String body, String charset, String fromAddress, String fromName, String replyTo)
            throws EmailException {
        Email email = new SimpleEmail();
        email.setHostName(host);
        email.setSmtpPort(port);
        if (StringUtils.isNotEmpty(userName)) {
            email.setAuthentication(userName, password);
        }
        if (StringUtils.isNotEmpty(charset)) {
            email.setCharset(charset);
        }
        email.setFrom(fromAddress, fromName);
        for (Map.Entry<String, String> e : to.entrySet()) {
            email.addTo(e.getKey(), e.getValue());
        }
        for (Map.Entry<String, String> e : cc.entrySet()) {
            email.addCc(e.getKey(), e.getValue());
        }
        for (Map.Entry<String, String> e : bcc.entrySet()) {
            email.addBcc(e.getKey(), e.getValue());
        }
        if (StringUtils.isNotEmpty(replyTo)) {
            email.addReplyTo(replyTo);
        }
        email.setSubject(subject);
        email.setMsg(body);
        email.send();
    }
}
