/*
 * Creates a new module instance by reflection for each call, because modules keep state in their
 * fields and must not be shared. The class cannot be instantiated.
 */
package jp.telnezo.photon.module;

/**
 * モジュールのインスタンスを生成する(モジュールはフィールドに状態を持つため呼び出しごとに新しく作る)
 */
public class ModuleFactory {

    private ModuleFactory() {
    }

    /**
     * モジュールクラス名から新しいインスタンスを生成する
     *
     * @param className モジュールクラス名
     * @return モジュール
     */
    public static PhotonModule get(Object className) {
        try {
            // String.valueOf lets any object serve as the class name; null becomes "null" and
            // fails as a missing class. The class needs a public no-argument constructor. If the
            // class is not a PhotonModule, the cast throws ClassCastException, which this catch
            // does not handle.
            return (PhotonModule) Class.forName(String.valueOf(className)).newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Module class cannot be created: " + className, ex);
        }
    }
}
