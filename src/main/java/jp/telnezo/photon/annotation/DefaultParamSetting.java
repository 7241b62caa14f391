package jp.telnezo.photon.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * デフォルトパラメータアノテーション
 */
@Documented
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface DefaultParamSetting {
	/**
	 * 転送する値
	 * @return 転送する値
	 */
	String transferVal();
	/**
	 * 転送する値の入っているパラメータ種類
	 * @return 転送する値の種類
	 */
	String transferType();
}
