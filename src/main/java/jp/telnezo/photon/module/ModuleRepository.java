/*
 * Loads module settings and validation-set settings inside a required transaction and returns them
 * keyed by their id columns. Both queries end in the same toMap step. Validation-set rows first
 * have their database values converted by SQLUtil, so that jsonb columns arrive as Maps or Lists.
 * Module rows are returned without that conversion.
 */
package jp.telnezo.photon.module;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.telnezo.photon.dao.DomaConfig;
import jp.telnezo.photon.dao.MetaObjectDao;
import jp.telnezo.photon.dao.MetaObjectDaoImpl;
import jp.telnezo.photon.util.SQLUtil;

/**
 * モジュール設定とバリデーションセット設定を読み込む
 */
public class ModuleRepository {

    /** DAO */
    private final MetaObjectDao dao = new MetaObjectDaoImpl();

    /**
     * @return 新しいインスタンス
     */
    public static ModuleRepository newInstance() {
        return new ModuleRepository();
    }

    /**
     * モジュール設定を取得する
     *
     * @param moduleIdList モジュールIDリスト
     * @return module_id → モジュール設定行
     */
    public Map<String, Object> getModuleSettings(List<String> moduleIdList) {
        // required joins a running transaction or starts one, so this can be called both inside
        // and outside a transaction.
        List<Map<String, Object>> rows = DomaConfig.singleton().getTransactionManager()
                .required(() -> dao.selectModuleByModuleIdList(moduleIdList));
        return toMap(rows, "module_id");
    }

    /**
     * バリデーションセット設定を取得する
     *
     * @param tenantId テナントID
     * @param validationSetIdList バリデーションセットIDリスト
     * @return validation_set_id → 設定行(jsonb は Map/List に変換済み)
     */
    public Map<String, Object> getValidationSetSettings(String tenantId, List<String> validationSetIdList) {
        List<Map<String, Object>> rows = DomaConfig.singleton().getTransactionManager()
                .required(() -> dao.selectValidationSetByIdList(tenantId, validationSetIdList));
        // The conversion changes the rows in place and must run before toMap, because toMap stores
        // these same row objects.
        SQLUtil.convertDbValues(rows);
        return toMap(rows, "validation_set_id");
    }

    /**
     * The keys keep query order. If two rows share an id, the later row replaces the earlier one.
     * A row without the key column is stored under the text "null".
     */
    private Map<String, Object> toMap(List<Map<String, Object>> rows, String key) {
        Map<String, Object> settings = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            settings.put(String.valueOf(row.get(key)), row);
        }
        return settings;
    }
}
