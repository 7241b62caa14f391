/*
 * Holds request parameters in two lazily created maps: text values as String[] and uploaded files
 * as FileParam[], both keyed by parameter name. Text readers return the first value, a
 * comma-joined value or the whole array, and give "" or an empty array for an unknown key. Names
 * indexed like "item[0]" and "item[2]" are gathered into lists sized to the highest index, with
 * null in the gaps. File readers accept dotted paths such as "photo.file_name", whose tail is
 * resolved by calling getters reflectively on the FileParam. A ".json" tail yields a JSON object
 * holding the file name and absolute path.
 */
package jp.telnezo.photon.action;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import jp.telnezo.photon.util.JsonUtil;
import jp.telnezo.photon.util.ParamUtil;
import jp.telnezo.photon.util.StringUtil;

/**
 * <p><dd>
 * アクションパラメータマップクラス
 * </dd></p>
 *
 */
public class ActionParamMap {

    /**
     * パラメータリスト
     */
    private Map<String, String[]> params;
    /**
     * File object list
     */
    private Map<String, FileParam[]> fileParams;

    /**
     * 1個目のパラメータアイテムを取得する
     *
     * @param key キー
     * @return パラメータアイテム
     */
    public String get(String key) {
        // Returns "" when the key is absent or maps to null or an empty array; any values after
        // the first are ignored.
        Map<String, String[]> params = getParams();
        if (params.containsKey(key)) {
            String[] values = params.get(key);
            if (values != null && values.length > 0) {
                return values[0];
            }
        }
        return "";
    }

    /**
     * パラメータアイテムを全て連結する
     *
     * @param key キー
     * @return パラメータアイテム
     */
    public String getJoined(String key) {
        Map<String, String[]> params = getParams();
        if (params.containsKey(key)) {
            String[] values = params.get(key);
            if (values != null && values.length > 0) {
                // Example: {"a","b"} gives "a,b".
                return String.join(",", values);
            }
        }
        return "";
    }

    /**
     * Get uploaded file object
     *
     * @param key キー
     * @return Uploaded file object
     */
    public FileParam getFile(String key) {
        // Returns null rather than "" when no file is stored under the key.
        Map<String, FileParam[]> params = getFileParams();
        if (params.containsKey(key)) {
            FileParam[] values = params.get(key);
            if (values != null && values.length > 0) {
                return values[0];
            }
        }
        return null;
    }

    /**
     * Get uploaded file path
     *
     * @param key キー
     * @return Uploaded file path
     */
    public String getFileValue(String key) {
        String value = "";
        //pathKey lists to access
        if (key.contains(".")) {
            // Everything after the first dot is the getter path: "photo.file.absolute_path" splits
            // into "photo" and "file.absolute_path".
            String[] chunks = key.split("\\.");
            String paramKey = chunks[0];
            String restKey = key.replaceFirst("[^\\.]*\\.", "");
            // An unknown file key gives null, not "".
            if (getFile(paramKey) == null) {
                value = null;
            } else if ("json".equals(restKey)) {
                Map<String, Object> mp = new HashMap<>();
                // The json form always holds exactly two entries, "file_name" and "absolute_path",
                // each resolved through the same reflective getter walk.
                mp.put("file_name", invokeFileParamValue(getFile(paramKey), "file_name"));
                mp.put("absolute_path", invokeFileParamValue(getFile(paramKey), "file.absolute_path"));
                value = JsonUtil.mapToJson(mp);
            } else {
                value = invokeFileParamValue(getFile(paramKey), restKey);
            }
        } else {
            // Without a dot, the result is the absolute path of the stored File.
            value = getFile(key) == null ? null : getFile(key).getFile().getAbsolutePath();
        }
        return value;
    }

    /**
     * パラメータアイテムリストを取得する
     *
     * @param key キー
     * @return パラメータアイテムリスト
     */
    public String[] getValues(String key) {
        Map<String, String[]> params = getParams();
        // Returns a fresh empty array for an unknown key.
        return params.getOrDefault(key, new String[]{});
    }

    /**
     * 
     * File object list 
     * @param key key
     * @return File object list
     * 
     */
    public FileParam[] getFileParams(String key) {
        Map<String, FileParam[]> params = getFileParams();
        return params.getOrDefault(key, new FileParam[]{});
    }

    /**
     * 
     * File path list
     * @param key key
     * @return File path list
     * 
     */
    public String[] getFileParamValues(String key) {
        List<String> values = new ArrayList<>();
        //pathKey lists to access
        if (key.contains(".")) {
            // Returns one string per stored FileParam. A dotted key resolves the getter path on
            // each FileParam, while a plain key gives absolute paths. An unknown key gives an
            // empty array.
            String[] chunks = key.split("\\.");
            String paramKey = chunks[0];
            String restKey = key.replaceFirst("[^\\.]*\\.", "");
            FileParam[] fps = getFileParams(paramKey);
            for (FileParam fp : fps) {
                values.add(invokeFileParamValue(fp, restKey));
            }
        } else {
            FileParam[] fps = getFileParams(key);
            for (FileParam fp : fps) {
                values.add(fp.getFile().getAbsolutePath());
            }
        }
        return values.toArray(new String[]{});
    }
    /**
     * パラメータアイテムリストを取得する(リスト生成)
     *
     * @param key キー
     * @return パラメータアイテムリスト
     */
    public List<String> getListValues(String key) {
        List<String> ret = null;
        Map<String, String[]> params = getParams();
        Map<Integer, Object> mp = new HashMap<>();
        for (Entry<String, String[]> e : params.entrySet()) {
            String paramName = e.getKey();
            // The key is inserted into the regex unquoted, so regex metacharacters in it change
            // what matches. Indexes must be 0 or have no leading zero, so "item[01]" is skipped.
            // Example: "item[0]"={"a"} and "item[2]"={"c"} give ["a", null, "c"]. No match gives
            // null, not an empty list.
            Pattern p = Pattern.compile("^" + key + "\\[(0|[1-9][0-9]*)\\]$");
            Matcher m = p.matcher(paramName);
            if (m.find()) {
                String idxStr = m.groupCount() == 1 ? m.group(1) : "";
                if (idxStr != null && !idxStr.isEmpty()) {
                    Object val = null;
                    if (e.getValue() != null) {
                        // Only the first value of each indexed parameter is kept.
                        val = e.getValue()[0];
                    }
                    // An index beyond the int range throws NumberFormatException here.
                    mp.put(Integer.parseInt(idxStr), val);
                }
            }
        }
        if (!mp.isEmpty()) {
            ret = new ArrayList<>(Collections.nCopies(Collections.max(mp.keySet()) + 1, null));

            for (Entry<Integer, Object> e : mp.entrySet()) {
                ret.set(e.getKey(), (String) e.getValue());
            }
        }
        return ret;
    }

    /**
     * File param list
     * @param key key
     * @return File Param list
     */
    public List<String> getListFileValues(String key) {
        List<String> ret = null;
        Map<String, FileParam[]> params = getFileParams();
        String refKey = "";
        String suffix = "";
        if (key.contains(".")) {
            // The suffix rejoins every segment after the first dot and is appended to each matched
            // name.
            String[] arr = key.split("\\.");
            refKey = arr[0];
            StringJoiner sj = new StringJoiner(".");
            for (int i = 1; i < arr.length; i++) {
                sj.add(arr[i]);
            }
            suffix = sj.toString();
        } else {
            refKey = key;
        }
        Map<Integer, Object> mp = new HashMap<>();
        for (Entry<String, FileParam[]> e : params.entrySet()) {
            String paramName = e.getKey();
            Pattern p = Pattern.compile("^" + refKey + "\\[(0|[1-9][0-9]*)\\]$");
            Matcher m = p.matcher(paramName);
            if (m.find()) {
                String idxStr = m.groupCount() == 1 ? m.group(1) : "";
                if (idxStr != null && !idxStr.isEmpty()) {
                    // Stores dotted keys, not file values: "photo.file_name" over "photo[0]" and
                    // "photo[1]" gives "photo[0].file_name" and "photo[1].file_name", which
                    // getArrayFileValue resolves later.
                    mp.put(Integer.parseInt(idxStr), suffix.isEmpty() ? e.getKey() : e.getKey() + "." + suffix);
                }
            }
        }
        if (!mp.isEmpty()) {
            ret = new ArrayList<>(Collections.nCopies(Collections.max(mp.keySet()) + 1, null));

            for (Entry<Integer, Object> e : mp.entrySet()) {
                ret.set(e.getKey(), (String) e.getValue());
            }
        }
        return ret;
    }
    /**
     * パラメータアイテムリストリストを取得する(リスト生成)
     *
     * @param key キー
     * @return パラメータアイテムリストリスト
     */
    public List<String[]> getListMultiValues(String key) {
        List<String[]> ret = null;
        Map<String, String[]> params = getParams();
        Map<Integer, Object> mp = new HashMap<>();
        for (Entry<String, String[]> e : params.entrySet()) {
            String paramName = e.getKey();
            Pattern p = Pattern.compile("^" + key + "\\[(0|[1-9][0-9]*)\\]$");
            Matcher m = p.matcher(paramName);
            if (m.find()) {
                String idxStr = m.groupCount() == 1 ? m.group(1) : "";
                if (idxStr != null && !idxStr.isEmpty()) {
                    // Keeps the whole array for each index, so multi-valued indexed fields keep
                    // all their values.
                    mp.put(Integer.parseInt(idxStr), e.getValue());
                }
            }
        }
        if (!mp.isEmpty()) {
            ret = new ArrayList<>(Collections.nCopies(Collections.max(mp.keySet()) + 1, null));

            for (Entry<Integer, Object> e : mp.entrySet()) {
                ret.set(e.getKey(), (String[]) e.getValue());
            }
        }
        return ret;
    }

    /**
     * パラメータアイテムリストを取得する(配列生成)
     *
     * @param key キー
     * @return パラメータアイテムリスト
     */
    public String[] getArrayValues(String key) {
        List<String> list = getListValues(key);
        // Returns null, not an empty array, when no indexed name matches.
        return (list != null && !list.isEmpty()) ? list.toArray(new String[]{}) : null;
    }
    
    /**
     * ファイルパラメータからゲッターを辿って値を取得する
     *
     * @param fileParam ファイルパラメータ
     * @param pathKey パラメータ文字列(. 連結)
     * @return 取得した値
     */
    protected String invokeFileParamValue(FileParam fileParam, String pathKey) {
        String value = "";

        String[] chunks = pathKey.split("\\.");
        String methodName = null;
        Method getterMethod = null;
        Object obj = fileParam;
        try {
            for (int i = 0; i < chunks.length; i++) {
                // Each dotted segment is turned into a getter name by ParamUtil and called with no
                // arguments on the previous result; the json branch relies on this with
                // "file.absolute_path". On any failure the walk stops and obj keeps the last
                // object reached. A null along the way ends as "".
                methodName = ParamUtil.getGetterName(ParamUtil.snakeToCamel(chunks[i]));
                getterMethod = obj.getClass().getMethod(methodName);
                obj = getterMethod.invoke(obj);
            }
        } catch (Exception e) {
            // wont check nesting level
            e.printStackTrace();
        }
        if (obj != null) {
            value = StringUtil.defaultString(obj, "");
        }

        return value;
    }

    /**
     * パラメータアイテムリストリストを取得する(配列生成)
     *
     * @param key キー
     * @return パラメータアイテムリストリスト
     */
    public String[][] getArrayMultiValues(String key) {
        List<String[]> list = getListMultiValues(key);
        // Returns null when no indexed name matches.
        return (list != null && !list.isEmpty()) ? list.toArray(new String[][]{}) : null;
    }

    /**
     * File value list (array)
     *
     * @param key key
     * @return File value list
     */
    public String[] getArrayFileValue(String key) {
        List<String> list = getListFileValues(key);
        List<String> ret = new ArrayList<>();
        if (list != null) {
            for (String listKey : list) {
                // Index gaps are passed as "", which looks up a file under the empty key.
                ret.add(getFileValue(listKey == null ? "" : listKey));
            }
        }
        return (ret != null && !ret.isEmpty()) ? ret.toArray(new String[]{}) : null;
    }
    
    /**
     * パラメータキーリストを取得する
     *
     * @return パラメータキーリスト
     */
    public List<String> getKeys() {
        Map<String, String[]> params = getParams();
        // A copy of the keys in the underlying map's iteration order; changing the list does not
        // affect the parameters.
        return params.keySet().stream().collect(Collectors.toList());
    }

    /**
     * File key list
     * @return File key list
     */
    public List<String> getFileKeys() {
        Map<String, FileParam[]> params = getFileParams();
        return params.keySet().stream().collect(Collectors.toList());
    }
    
    /**
     * パラメータアイテムを追加する
     *
     * @param key キー
     * @param val 値
     */
    public void put(String key, String val) {
        // Replaces every existing value for the key with a single-element array.
        getParams().put(key, new String[]{val});
    }

    /**
     * 
     * File param put
     * @param key key
     * @param file File object
     * @param contentType Content type eg image/png
     * @param fileName file name
     * 
     */
    public void putFile(String key, File file, String contentType, String fileName) {
    	FileParam fp = new FileParam(file, contentType, fileName);
        // Replaces any files already stored under the key with this single file.
        getFileParams().put(key, new FileParam[]{fp});
    }
    
    /**
     * パラメータリストを取得する
     *
     * @return パラメータリスト
     */
    public Map<String, String[]> getParams() {
        // Created on first access; callers such as createActionParams write directly into the
        // returned map.
        if (params == null) {
            params = new HashMap<String, String[]>();
        }
        return params;
    }

    /**
     * パラメータリストを取得する(連結なし)
     *
     * @return パラメータリスト
     */
    public Map<String, String> getSingleValueParams() {
        List<String> keys = getKeys();
        Map<String, String> singleParams = new LinkedHashMap<String, String>();
        for (String key : keys) {
            // Uses getKeys order with get's rules: first value, or "" for a null or empty array.
            singleParams.put(key, get(key));
        }
        return singleParams;
    }

    /**
     * パラメータリストを取得する(配列を連結)
     *
     * @return パラメータリスト
     */
    public Map<String, String> getJoinedValueParams() {
        List<String> keys = getKeys();
        Map<String, String> singleParams = new LinkedHashMap<String, String>();
        for (String key : keys) {
            // Each value is comma-joined as in getJoined.
            singleParams.put(key, getJoined(key));
        }
        return singleParams;
    }

    /**
     * パラメータリストをセットする
     *
     * @param params パラメータリスト
     */
    public void setParams(Map<String, String[]> params) {
        // The given map is used as is; null makes the next getParams create a new empty map.
        this.params = params;
    }

    /**
     * 
     * Map of files
     * @return Map of files
     * 
     */
    public Map<String, FileParam[]> getFileParams() {
        // Created on first access, like getParams.
        if (fileParams == null) {
        	fileParams = new HashMap<String, FileParam[]>();
        }
        return fileParams;
    }

    /**
     * 
     * Set file param list
     * @param fileParams File param list
     * 
     */
    public void setFileParams(Map<String, FileParam[]> fileParams) {
        // The given map is used as is; null makes the next getFileParams create a new empty map.
        this.fileParams = fileParams;
    }
}
