/*
 * Wraps one slf4j logger, chosen by the class passed to the constructor, and forwards each message
 * at info, warn or error level. It can also render a throwable's stack trace as a string.
 */
package jp.telnezo.photon.util;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ログユーティリティ(slf4j)
 */
public class LogUtil {

    private final Logger logger;

    /**
     * @param clazz ログを出すクラス
     */
    public LogUtil(Class<?> clazz) {
        logger = LoggerFactory.getLogger(clazz);
    }

    public void info(String message) {
        logger.info(message);
    }

    public void warn(String message) {
        logger.warn(message);
    }

    public void error(String message) {
        logger.error(message);
    }

    public void error(String message, Throwable ex) {
        logger.error(message, ex);
    }

    /**
     * @param ex 例外
     * @return スタックトレース文字列
     */
    public String getStackTrace(Throwable ex) {
        StringWriter writer = new StringWriter();
        // The trace is printed into an in-memory writer instead of stderr, so it can be returned
        // as text.
        ex.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
