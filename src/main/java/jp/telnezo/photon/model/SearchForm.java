package jp.telnezo.photon.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 検索フォーム。
 * <p>SQL パラメータの Map（{名前:{type, val[, data_type]}}）を保持する。</p>
 */
public class SearchForm {

    /**
     * SQL パラメータ
     */
    private Map<String, Object> paramMap;

    /**
     * @return SQL パラメータ（null の場合は空の Map）
     */
    public Map<String, Object> getParamMap() {
        if (paramMap == null) {
            paramMap = new LinkedHashMap<String, Object>();
        }
        return paramMap;
    }

    /**
     * SearchForm インスタンス生成
     * @param paramMap SQL パラメータ
     * @return インスタンス
     */
    public static SearchForm valueOf(Map<String, Object> paramMap) {
        SearchForm form = new SearchForm();
        form.paramMap = paramMap;
        return form;
    }
}
