package jp.telnezo.photon.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * モジュール戻り値アノテーション
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ModuleReturn {
	/**
	 * 説明
	 * @return 説明
	 */
	String description() default "";
}
