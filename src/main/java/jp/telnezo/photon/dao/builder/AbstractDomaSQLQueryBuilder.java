/*
 * Turns a SQL template with embedded {# name, type, source #} markers into an ordered list of
 * query pieces, some plain SQL text and some typed bind parameters. build splits the template at
 * the markers and hands each marker body to the three-argument createParamQueryPiece. That method
 * takes the value from the direct parameter map, the screen DTO or the DTO's action map. It then
 * calls the two-argument overload, which converts the value by type name using getTypeConvertMap.
 * Subclasses implement the select, insert, update and delete operations, which take the same three
 * inputs.
 */
package jp.telnezo.photon.dao.builder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.telnezo.photon.dto.ActionDto;

import org.apache.commons.lang.StringUtils;

/**
 * Doma一般SQLクエリビルダテンプレートクラス
 *
 */
public abstract class AbstractDomaSQLQueryBuilder {
    /**
     * 取得
     * @param query クエリ
     * @param params 直接設定パラメータ
     * @param dto 画面DTO
     * @return 取得レコードリスト
     */
    public abstract List<Map<String, Object>> getListResult(String query, Map<String, Object> params, ActionDto dto);

    /**
     * 取得
     * @param query クエリ
     * @param params 直接設定パラメータ
     * @param dto 画面DTO
     * @return 取得レコード
     */
    public abstract Map<String, Object> getFirstResult(String query, Map<String, Object> params, ActionDto dto);

    /**
     * 登録
     * @param query クエリ
     * @param params 直接設定パラメータ
     * @param dto 画面DTO
     * @return 登録件数
     */
    public abstract int insert(String query, Map<String, Object> params, ActionDto dto);

    /**
     * 更新
     * @param query クエリ
     * @param params 直接設定パラメータ
     * @param dto 画面DTO
     * @return 更新件数
     */
    public abstract int update(String query, Map<String, Object> params, ActionDto dto);

    /**
     * 削除
     * @param query クエリ
     * @param params 直接設定パラメータ
     * @param dto 画面DTO
     * @return 削除件数
     */
    public abstract int delete(String query, Map<String, Object> params, ActionDto dto);

    /**
     * クエリの構築
     * @param query
     * @param params
     * @param dto
     * @return
     */
    protected List<QueryPiece> build(String query, Map<String, Object> params, ActionDto dto) {

        // Both marker ends become the delimiter ':::', and the opening end keeps a '#'. So 'a = {#
        // x, int, param #}' becomes 'a = :::# x, int, param :::'. Any literal ':::' already in the
        // query is also treated as a boundary.
        String convertedQuery = StringUtils.replaceEach(query, new String[] { "{#", "#}" }, new String[] { ":::#", ":::" });

        // For the example this yields 'a = ' and '# x, int, param '. String.split drops the
        // trailing empty string, but a marker at the very start leaves an empty first SQL piece.
        String[] queryPieces = convertedQuery.split(":::");

        List<QueryPiece> domaQuery = new ArrayList<>();

        // "#"で始まる要素はパラメータ、それ以外はSQLとして扱う
        for ( String piece : queryPieces ) {
            if ( piece.startsWith("#") ) {
                // Only the first '#' is removed; the rest of the body, spaces included, is parsed
                // by createParamQueryPiece, which returns two pieces for jsonb and one otherwise.
                piece = piece.replaceFirst("#", "");
                domaQuery.addAll(createParamQueryPiece(piece, params, dto));
            } else {
                // SQL text is kept verbatim, spaces included, so the SQL pieces join back into the
                // template's own wording.
                domaQuery.add(new SqlQueryPiece(piece));
            }
        }

        // Pieces are in template order, SQL and parameters interleaved as they appeared.
        return domaQuery;
    }

    /**
     * パラメータをセットしたクエリを生成
     * 例:{# buf_flg, bit, dto #}
     * @param queryPiece
     * @param params 直接設定パラメータ
     * @param dto 画面DTO
     * @return queryPiece
     */
    protected List<QueryPiece> createParamQueryPiece(String queryPiece, Map<String, Object> params, ActionDto dto) {

        // The body splits into name, type and source; ' buf_flg, bit, dto ' gives 'buf_flg', 'bit'
        // and 'dto' after trimming.
        String[] pieces = queryPiece.split(",");

        Object val = null;

        String qVal = null;
        String qType = null;

        // A lookup happens only when a source is given. params must be non-null for source
        // 'param', and dto must be non-null for 'dto' or 'action', since containsKey is called on
        // them.
        if (pieces.length >= 3) {
            qVal = pieces[0].trim();
            qType = pieces[2].trim();

            // 'param' reads the direct map, 'dto' reads the DTO itself and 'action' reads the
            // DTO's action map. Any other source, or a missing key, leaves val null.
            if ( qType.equals("param") && params.containsKey(qVal) ) {
                val = params.get(qVal);
            }
            else if ( qType.equals("dto") && dto.containsKey(qVal) ) {
                val = dto.get(qVal);
            }
            else if ( qType.equals("action") && dto.getAction().containsKey(qVal) ) {
                val = dto.getAction().get(qVal);
            }
        }

        // Unresolved or null values fall back to the trimmed name text itself, so '{# 10, int #}'
        // binds the literal 10 as an Integer.
        if (val == null) {
            val = pieces[0].trim();
        }

        // Without a type part the value binds as text.
        String typeName = "text";
        if (pieces.length >= 2) {
            typeName = pieces[1].trim();
        }
        // Only an exact 'jsonb' gets the '::jsonb' cast placed after the parameter. A '%jsonb'
        // form binds as text with no cast.
        if (typeName.equals("jsonb")) {
            List<QueryPiece> query = new ArrayList<>();
            query.add(createParamQueryPiece(typeName, val));
            query.add(new SqlQueryPiece("::jsonb"));
            return query;
        } else {
            // Arrays.asList returns a fixed-size list; build only reads it through addAll.
            return Arrays.asList(createParamQueryPiece(typeName, val));
        }
    }

    /**
     * パラメータクエリを生成
     * @param typeName
     * @param val
     * @return パラメータクエリ
     */
    protected ParamQueryPiece createParamQueryPiece(String typeName, Object val) {
        // A fresh map is built on each call. Subclasses can override getTypeConvertMap to add type
        // names; those reach the default branch and bind the value unchanged.
        Map<String, Class<?>> typeConvertMap = getTypeConvertMap();
        Class<?> type = null;
        Object convertedVal = null;

        String typeNameVal = typeName;
        boolean likeFirst = false;
        boolean likeLast = false;

        // 先頭が%
        if (typeNameVal.startsWith("%")) {
            // A leading and/or trailing '%' marks LIKE wildcards. '%text%' with 'abc' is stripped
            // to 'text' and later binds '%abc%'.
            typeNameVal = typeNameVal.substring("%".length());
            likeFirst = true;
        }
        if (typeNameVal.endsWith("%")) {
            typeNameVal = typeNameVal.substring(0, typeNameVal.length() - "%".length());
            likeLast = true;
        }

        // Type names not in the map bind as String.class with the value left as it is.
        if ((typeNameVal != null) && (typeConvertMap.containsKey(typeNameVal))) {
            type = typeConvertMap.get(typeNameVal);
            switch (typeNameVal) {
                case "text":
                    // String.valueOf turns a null value into the text 'null'.
                    convertedVal = String.valueOf(val);
                    break;
                case "text[]":
                    if (val != null) {
                        // The value must already be a String[]; its elements are copied into a new
                        // array.
                        String[] strArr = (String[]) val;
                        List<String> strList = new ArrayList<>();
                        for (String item : strArr) {
                            strList.add(item);
                        }
                        convertedVal = strList.toArray(new String[0]);
                    } else {
                        convertedVal = null;
                    }
                    break;
                case "int":
                    // The value's text is parsed, so non-numeric text throws
                    // NumberFormatException.
                    convertedVal = new Integer(String.valueOf(val));
                    break;
                case "int[]":
                    if (val != null) {
                        // Each String element is parsed to an Integer; a null or non-numeric
                        // element throws NumberFormatException.
                        String[] strArr = (String[]) val;
                        List<Integer> intList = new ArrayList<>();
                        for (String item : strArr) {
                            intList.add(new Integer(item));
                        }
                        convertedVal = intList.toArray(new Integer[0]);
                    } else {
                        convertedVal = null;
                    }
                    break;
                // jsonb binds as text; the three-argument caller adds the '::jsonb' cast.
                case "jsonb":
                    convertedVal = String.valueOf(val);
                    break;
                default:
                    convertedVal = val;
                    break;
            }
        } else {
            type = String.class;
            convertedVal = val;
        }

        // Concatenation turns the converted value into a String.
        if (likeFirst) {
            convertedVal = "%" + convertedVal;
        }

        if (likeLast) {
            convertedVal = convertedVal + "%";
        }

        return new ParamQueryPiece(type, convertedVal);
    }

    /**
     * typeの文字列をクラスの型にコンバート
     * @return typeの文字列をクラスの型にコンバートしたマップ
     */
    protected Map<String, Class<?>> getTypeConvertMap() {
        Map<String, Class<?>> typeConvertMap = new HashMap<>();
        typeConvertMap.put("int", Integer.class);
        typeConvertMap.put("int[]", Integer[].class);
        typeConvertMap.put("text", String.class);
        typeConvertMap.put("text[]", String[].class);
        // jsonb maps to String because the value is sent as text and cast in SQL.
        typeConvertMap.put("jsonb", String.class);

        return typeConvertMap;
    }
}
