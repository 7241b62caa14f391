package jp.telnezo.photon.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 他のオブジェクトからのプロパティ受け取りようのアノテーション
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface FormProperty {
	/**
	 * 受け取る値のキー
	 * BeanとFormObjectで名前を変える場合のみ設定
	 * @return プロパティ名
	 */
	String name() default "";
}
