package jp.telnezo.photon.model;

/**
 * ドメインオブジェクトを表すマーカーインタフェース。
 * <p>{@link jp.telnezo.photon.annotation.FormProperty} を付けた getter で
 * 他のオブジェクトへプロパティを渡す Bean が実装する。</p>
 */
public interface DomainObject {
}
