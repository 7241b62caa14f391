package jp.telnezo.photon.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * モジュールパラメータアノテーション
 */
@Documented
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ModuleParam {
	/**
	 * 必須
	 * @return 必須
	 */
	boolean required();
	/**
	 * ドメインオブジェクト利用
	 * @return ドメインオブジェクト
	 */
	boolean domainObject() default false;
	/**
	 * パラメータグループ指定
	 * @return モジュールパラメータグループ
	 */
	boolean paramGroup() default false;
}
