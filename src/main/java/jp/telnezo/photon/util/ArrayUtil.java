package jp.telnezo.photon.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 配列に関するユーティリティクラス.
 */
public class ArrayUtil {

    /** Returns a list except the header as each argument list. 
     * @param arr String list
     * @return output list.
     */
    public static String[] rest(String[] arr) {
        /*
        If from is negative, greater than original.length, or greater than to, an ArrayIndexOutOfBoundsException is thrown.

        If original is null, a NullPointerException is thrown.
        So we don't need to care Exceptions.
        */
        if (arr == null || arr.length <= 1) {
            // Null or a single element gives an empty array; {"a","b","c"} gives {"b","c"}.
            return new String[0];
        } else {
            return Arrays.copyOfRange(arr, 1, arr.length);
        }
    }

    /**
     * 配列をListに変換します.<BR>
     * @param  arr 変換対象配列
     * @return     listに変換された値
     */
    public static List<String> asList(String[] arr) {
        if (arr == null || arr.length == 0) {
            return new ArrayList<>();
        } else {
            // Arrays.asList returns a fixed-size view over the array: set writes through, while
            // add and remove throw. Only the empty case returns a growable ArrayList.
            return Arrays.asList(arr);
        }
    }
    
    /**
     * 配列をListに変換します.<BR>
     * @param  arr 変換対象配列
     * @return     listに変換された値
     */
    public static List<Object> asList(Object[] arr) {
        if (arr == null || arr.length == 0) {
            return new ArrayList<>();
        } else {
            return Arrays.asList(arr);
        }
    }
    
    /** 
     * Objectを配列とみなしてListに変換します。<BR>
     * 基本的にはArrays.asListと同じ
     * 
     * @param  obj 変換対象オブジェクト(String[] or Object[])
     * @return 変換後リスト
     */
    public static List<?> asList(Object obj) {
        List<?> ret;
        // String[] is itself an Object[]; primitive arrays such as int[] are neither and give an
        // empty list.
        if (obj == null || !(obj instanceof String[] || obj instanceof Object[])) {
            return new ArrayList<>();
        } else {
            if (obj instanceof String[]) {
                String[] arr = (String[])obj; 
                if (arr.length == 0) {
                    return new ArrayList<>();
                } else {
                    ret = Arrays.asList(arr);
                }
            } else {
                Object[] arr = (Object[])obj; 
                if (arr.length == 0) {
                    return new ArrayList<>();
                } else {
                    ret = Arrays.asList(arr);
                }
            }
        }
        return ret;
    }
    
    /** 
     * Objectを要素1つのListに変換します。<BR>
     * 
     * @param  obj 変換対象オブジェクト(null以外どのオブジェクトを受け付けます)
     * @return 変換後リスト
     */
    public static List<?> asListForcing(Object obj) {
        if (obj == null) {
            return new ArrayList<>();
        } else {
            // The parameter is typed Object, so even an array argument is wrapped as one element
            // rather than spread.
            return Arrays.asList(obj);
        }
    }
    
    /** 
     * Stringを配列とみなしてListに変換します。<BR>
     * 
     * @param  obj 変換対象オブジェクト(null以外どのオブジェクトを受け付けます)
     * @return 変換後リスト
     */
    public static List<?> asListForcing(String obj) {
        if (obj == null) {
            return new ArrayList<>();
        } else {
            return Arrays.asList(new String[] { obj });
        }
    }

    /** 
     * String配列をListに変換します。<BR>
     * 
     * @param  obj 変換対象配列
     * @return 変換後リスト
     */
    public static List<?> asListForcing(String[] obj) {
        if (obj == null) {
            return new ArrayList<>();
        } else {
            // An empty array gives an empty fixed-size list here, not a new ArrayList.
            return Arrays.asList(obj);
        }
    }

    /** 
     * Listの入ったオブジェクトに対してnullの場合は空のリストを返します<BR>
     * 
     * @param  obj 変換対象リスト
     * @return 変換後リスト
     */
    public static List<?> asListForcing(List<?> obj) {
        if (obj == null) {
            return new ArrayList<>();
        } else {
            // The same list instance is returned, not a copy.
            return obj;
        }
    }
    
    /**
     * リストが空っぽじゃないかを判断  
     * 
     * @return リストが空っぽじゃなければtrue
     */
    public static boolean asListNotEmpty(List<?> obj) {
        if (obj == null || obj.size() == 0) {
            return false;
        } else {
            return true;
        }
    }
}
